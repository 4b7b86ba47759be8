/*
 * Sets the bottom margin on the given params to zero; it does not reassign them to any view.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.view.ViewGroup

internal object FullscreenBottomMarginResetter : (ViewGroup.MarginLayoutParams) -> Unit {
  override fun invoke(layoutParams: ViewGroup.MarginLayoutParams) {
    layoutParams.bottomMargin = 0
  }
}
