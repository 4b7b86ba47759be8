/*
 * Holds helpers shared by the guide steps: one picks a section's add-item model from its item
 * count, and the other binds the view model's guide config to a toolbar.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import androidx.appcompat.widget.Toolbar
import com.beltevik.sdk.ext.carmodeflow.CarSessionGuideActivity
import com.beltevik.sdk.ext.carmodeflow.damagetags.addGuideItem
import com.beltevik.sdk.ext.carmodeflow.list.AddItemViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.RatioAddItemViewHolder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue

/**
 * A count of 0 gives a ratio add item and any other count gives a plain add item. For example, (0,
 * 3) gives a ratio add item whose value is 3.
 */
fun buildCountElement(count: Int, extraElementType: Int): IdentifiedValue<Int> {
    return when(count) {
        0 -> RatioAddItemViewHolder.createModel()
        else -> AddItemViewHolder.createModel()
    }.withValue(extraElementType)
}

fun CarModeFlowViewModel.bindToolbarGuide(toolbar: Toolbar, addMenuItem: Boolean = true) {
    val vm = this
    // When guideConfig is null nothing happens; otherwise the guide starts at once with show and
    // back false.
    vm.guideConfig?.let { guide ->
        CarSessionGuideActivity.startGuide(toolbar.context, guide, show = false, back = false)
        if (addMenuItem) {
            // The added menu item starts the same guide again, with the fifth argument set to
            // true.
            toolbar.addGuideItem(vm.isFyuseGuideEnabled) { ctx ->
                CarSessionGuideActivity.startGuide(ctx, guide, false, false, true)
            }
        }
    }
}
