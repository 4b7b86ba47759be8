package com.beltevik.sdk.ext.taggingviewer.utils

import com.beltevik.sdk.viewer.view.FyuseView

/**
 * Will enable tag clicks for the current fyuse and start a [TaggedViewerActivity] upon clicking
 *
 * @param externalUrlWarning Passed on to the [TaggedViewerActivity] as its external URL warning flag.
 */
fun FyuseView.enableTagClicks(externalUrlWarning: Boolean = true) {
  // The listener holds this view only weakly, so it does not extend the view's lifetime.
  setTagClickListener(TagClickListener(this, externalUrlWarning))
}
