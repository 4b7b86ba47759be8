/*
 * Singleton size listener that takes no size through handleSize and, on each size change, sets the
 * view's aspect ratio to width over height, so 1920 by 1080 gives about 1.78.
 */
package com.beltevik.sdk.viewer.internal.view

import com.beltevik.sdk.viewer.view.FyuseView

object AspectRatioSizeListener : FyuseViewSizeListener() {

    override fun handleSize(fyuseView: FyuseView, width: Int, height: Int): Boolean {
        return false
    }

    override fun onSizeChanged(fyuseView: FyuseView, width: Int, height: Int) {
        super.onSizeChanged(fyuseView, width, height)
        // The division is done in Double, so a height of 0 gives Infinity, or NaN when width is
        // also 0.
        applyAspectRatio(fyuseView, width * 1.0 / height)
    }
}
