package com.beltevik.sdk.ext.taggingviewer

import android.view.View

/**
 * Listener that will call `onBackPressed` on the activity passed in the constructor
 */
internal class BackClickListener(private val activity: TaggedViewerActivity) : View.OnClickListener {
  /**
   * The clicked view is ignored, so a null view is accepted.
   */
  override fun onClick(view: View?) {
    activity.onBackPressed()
  }
}
