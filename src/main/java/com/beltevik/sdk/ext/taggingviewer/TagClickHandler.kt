package com.beltevik.sdk.ext.taggingviewer

import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.listener.OnTagClickListener

/**
 * Listener that calls `showTag` when a tag is clicked
 */
class TagClickHandler(private val activity: TaggedViewerActivity) : OnTagClickListener {
  /**
   * Only the tracker's tag is forwarded, and showTag gets null as its second argument.
   */
  override fun onTagClick(tracker: Tag2DTracker) {
    activity.showTag(tracker.tag(), null)
  }
  /**
   * Clicks that hit no tag are ignored.
   */
  override fun noTagClick() {
    // Nothing to do
  }
}
