/*
 * Moves the viewer's pager back one page, with max keeping the index from going below zero.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.view.View

import kotlin.math.max

internal class PreviousClickListener(private val activity: CarSessionViewerActivity) : View.OnClickListener {
  override fun onClick(v: View) {
    with(activity.binding) {
      viewPager.currentItem = max(0, viewPager.currentItem - 1)
    }
  }
}
