/*
 * Window-inset callback that sets the target's goneTopMargin to the system top inset plus its
 * current topMargin. It then reassigns the params so the view lays out again. The cast throws
 * unless the params are ConstraintLayout.LayoutParams.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat

import com.beltevik.sdk.ext.ui.InitialMargin

internal object InteriorTopInsetMarginApplier : (View, WindowInsetsCompat, InitialMargin) -> Unit {
  override fun invoke(
      target: View, insets: WindowInsetsCompat, initialMargin: InitialMargin
  ) {
    with(target.layoutParams as ConstraintLayout.LayoutParams) {
      goneTopMargin = insets.systemWindowInsetTop + topMargin
      target.layoutParams = this
    }
  }
}
