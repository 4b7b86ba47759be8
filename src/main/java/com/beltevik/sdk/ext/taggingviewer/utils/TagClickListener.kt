/*
 * Starts TaggedViewerActivity for the fyuse currently shown in a FyuseView whenever that view
 * reports a click. The view is held only through a weak reference, so once it has been collected,
 * clicks do nothing.
 */
package com.beltevik.sdk.ext.taggingviewer.utils

import android.content.Intent
import com.beltevik.sdk.ext.taggingviewer.TaggedViewerActivity
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.listener.OnTagClickListener
import com.beltevik.sdk.viewer.view.FyuseView
import java.lang.ref.WeakReference
import proguard.KeepName

/**
 * Default listener that will open the [TaggedViewerActivity] for the current fyuse of the given [FyuseView]
 */
@KeepName
class TagClickListener(fyuseView: FyuseView, private val externalUrlWarning: Boolean = true) : OnTagClickListener {
  private val viewRef : WeakReference<FyuseView> = WeakReference(fyuseView)

  private fun openTaggedViewer() {
    viewRef.get()?.let {
      val intent = Intent(it.context, TaggedViewerActivity::class.java)
      intent.putExtra("EXTRA_FYUSE_ID", it.currentFyuseId)
      intent.putExtra("EXTRA_EXTERNAL_URL_WARNING", externalUrlWarning)
      it.context.startActivity(intent)
    }
  }
  override fun noTagClick() {
    openTaggedViewer()
  }

  /**
   * The tracker is ignored, so a click on a tag opens the same viewer as a click outside any tag.
   */
  override fun onTagClick(tracker: Tag2DTracker) {
    openTaggedViewer()
  }
}
