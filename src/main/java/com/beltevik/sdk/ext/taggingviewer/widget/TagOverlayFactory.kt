/*
 * Acts as a function from a class name and a Tag2DTracker to a SimpleTagOverlay, and builds a new
 * overlay on every call.
 */
package com.beltevik.sdk.ext.taggingviewer.widget

import com.beltevik.sdk.ext.taggingviewer.widget.internal.overlay.SimpleTagOverlay
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * Tag producer for [TaggableRemoteFyuseView]. This will create simple tags.
 */
internal object TagOverlayFactory : (String, Tag2DTracker) -> SimpleTagOverlay {
  override fun invoke(className: String, tracker: Tag2DTracker): SimpleTagOverlay {
    return SimpleTagOverlay(className, tracker)
  }
}
