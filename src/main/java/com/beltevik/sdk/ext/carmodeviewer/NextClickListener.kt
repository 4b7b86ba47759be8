/*
 * Moves the viewer's pager one page forward, with min capping the target at the adapter's item
 * count.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.view.View

import kotlin.math.min

internal class NextClickListener(private val activity: CarSessionViewerActivity) : View.OnClickListener {
  override fun onClick(v: View) {
    with(activity.binding) {
      viewPager.currentItem = min(viewPager.currentItem + 1, activity.adapter.itemCount)
    }
  }
}
