package com.beltevik.sdk.ext.carmodeflow.core.util

import android.graphics.Rect
import android.view.View
import androidx.annotation.Px
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.damagetags.finishWithResult
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel

/**
 * Keeps [margin] pixels free on both sides of each page of the preview's static image pager.
 */
internal class MarginItemDecoration(@Px private val margin: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = margin
        outRect.right = margin
    }
}

internal fun ViewPager2.addMarginItemDecoration(decoration: MarginItemDecoration) = addItemDecoration(decoration)

internal fun ViewPager2.removeItemDecorations() {
    while (itemDecorationCount > 0) removeItemDecorationAt(0)
}

/**
 * Leaves the preview for the session's summary: back to the checklist when the preview was opened
 * from it, else the flow ends with the session as its result.
 */
internal fun Fragment.navigateToSummary(viewModel: CarModeFlowViewModel) {
    viewModel.sessionSaved = true
    if (!findNavController().popBackStack(R.id.dest_image_management_fragment, false)) {
        finishWithResult(viewModel)
    }
}
