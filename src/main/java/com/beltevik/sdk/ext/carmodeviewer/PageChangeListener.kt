/*
 * On each page selection, maps the pager position to a category index for the indicator and
 * animates the indicator there. It then resets the close button to the close icon tinted with
 * colorOnOverlay. Finally it reports the position to the activity's tracker and calls
 * updateNavigation(false).
 */
package com.beltevik.sdk.ext.carmodeviewer

import androidx.viewpager2.widget.ViewPager2

import com.beltevik.sdk.ext.utils.getSupportTintedVectorDrawable
import com.beltevik.sdk.ext.utils.getThemeColor

internal class PageChangeListener(private val activity: CarSessionViewerActivity) : ViewPager2.OnPageChangeCallback() {
  override fun onPageSelected(position: Int) {
    super.onPageSelected(position)
    val index = activity.adapter.categoryIndexOf(position)
    activity.binding.viewPagerIndicator.selectPage(index, true)
    activity.binding.close.setImageDrawable(
        activity.getSupportTintedVectorDrawable(
            R.drawable.fyu_ico_close,
            activity.getThemeColor(R.attr.colorOnOverlay)
        )
    )
    activity.tracker.trackPage(position)
    activity.updateNavigation(false)
  }
}
