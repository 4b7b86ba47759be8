/*
 * Base for size hooks on a FyuseView: subclasses decide in handleSize whether they take a size,
 * may react in onSizeChanged, which does nothing by default, and set the ratio through
 * applyAspectRatio.
 */
package com.beltevik.sdk.viewer.internal.view

import com.beltevik.sdk.viewer.view.FyuseView

abstract class FyuseViewSizeListener {
    abstract fun handleSize(fyuseView: FyuseView, width: Int, height: Int): Boolean

    open fun onSizeChanged(fyuseView: FyuseView, width: Int, height: Int) {

    }

    fun applyAspectRatio(fyuseView: FyuseView, aspectRatio: Double) {
        fyuseView.aspectRatio = aspectRatio
    }
}
