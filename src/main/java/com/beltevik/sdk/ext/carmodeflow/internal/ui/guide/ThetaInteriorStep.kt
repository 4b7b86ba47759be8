/*
 * Builds the section for the theta interior photo and handles taps on it. The section is built
 * only for a theta capture that has a main fyuse. It holds a header plus either an add item or the
 * interior image. A tap stores interiorConfig in vm.guideConfig and opens the interior preview if
 * the file exists, or interior capture otherwise.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import android.view.View
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.list.HeaderViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.ImageItemViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.RatioAddItemViewHolder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.internal.ui.ImageManagementFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely

object ThetaInteriorStep : GuideStep {
    override suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {
        // Non-theta captures get neither a header nor an item from this step.
        if (!vm.isThetaCapture) return

        // count is only ever 0 or 1, so the section shows at most one image, the interior photo.
        var count = 0
        val file = vm.session.getInteriorFile()
        if (file != null && file.exists()) {
            count = 1
        }

        // Without a main fyuse nothing is added, even when an interior file exists.
        if (hasMainFyuse(vm)) {
            val header = ctx.getString(R.string.fyu_theta_interior_header)
            val subHeader = if (count > 0) {
                ctx.resources.getQuantityString(
                    R.plurals.fyu_detail_photo_sub_header_theta,
                    count,
                    count
                )
            } else {
                ctx.getString(R.string.fyu_detail_photo_sub_header_theta_zero)
            }
            val guide = interiorConfig
            elements.add(HeaderViewHolder.createModel().withValue(HeaderViewHolder.HeaderItem(header, subHeader, guide)))

            // The value 4 on the add item is what onItemClick matches with matchesType(data, 4).
            if (count == 0) {
                elements.add(
                    RatioAddItemViewHolder.createModel().withValue(4)
                )
            } else {
                // count is 1 only when file was non-null and existed at the check above.
                elements.add(ImageItemViewHolder.createPool().withValue(file!!))
            }
        }
    }

    override fun onItemClick(
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        view: View,
        position: Int,
        data: IdentifiedValue<*>
    ): Boolean {
        // matchesType(data, 5) also catches the fallback add item that InteriorTagsStep creates
        // with value 5.
        if ((data.getType() == 5)
            || matchesType(data, 4)
            || matchesType(data, 5)
        ) {
            vm.guideConfig = interiorConfig
            navController.navigateSafely(
                if (vm.session.getInteriorFile()?.exists() == true) {
                    ImageManagementFragmentDirections.toPreviewInterior()
                } else {
                    ImageManagementFragmentDirections.toCaptureInterior()
                }
            )
            return true
        } else {
            return false
        }
    }
}
