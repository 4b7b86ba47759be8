/*
 * Click listener that forwards a view click to the activity's onBackPressed.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.view.View

internal class BackClickListener(private val activity: CarSessionViewerActivity) : View.OnClickListener {
  override fun onClick(v: View) {
    activity.onBackPressed()
  }
}
