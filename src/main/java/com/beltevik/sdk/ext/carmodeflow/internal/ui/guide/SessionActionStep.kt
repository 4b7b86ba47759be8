/*
 * Adds the main capture card to the list and routes taps on type-1 items to capture or preview
 * screens. Both the card and the tap routing look at the session's main capture and upload state,
 * together with the view model's retake flag. The card's own click listener is separate from
 * onItemClick. It opens the quality-failed preview with the processed files and then resets
 * processing.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import android.view.View
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.list.CarModeFyuseViewHolder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.internal.ui.ImageManagementFragmentDirections
import com.beltevik.sdk.ext.sessionshare.session.createSessionStore
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely

object SessionActionStep : GuideStep {
    override suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {
        // Because && binds tighter than ||, the card shows whenever a main fyuse exists. It also
        // shows during a retake that is not uploaded yet, even with no main capture.
        if (hasMainFyuse(vm) || vm.isRetakeMainFyuse && !vm.session.isUploaded()) {
            vm.session.run {
                // Inside run, getMainCaptureFile and createSessionStore are called on vm.session.
                val model = CarModeFyuseViewHolder.ItemModel(
                    getMainCaptureFile(), createSessionStore(), View.OnClickListener {
                        // Navigation reads procVm.getFiles() (null when no value) for its arguments
                        // before resetProcessing runs.
                        navController.navigateSafely(
                            ImageManagementFragmentDirections.toPreviewQualityFailed(
                                procVm.getFiles().value?.toTypedArray(), false, null
                            )
                        )
                        procVm.resetProcessing()
                    }
                )

                elements.add(
                    CarModeFyuseViewHolder.createStateHolder().withValue(model)
                )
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
        // Only type 1 is handled here; any other type returns false so other steps can try it.
        return if (data.getType() == 1) {
            navController.navigateSafely(
                if (vm.isRetakeMainFyuse && !vm.session.isUploaded()) {
                    if (vm.session.mainCapture == null)
                        ImageManagementFragmentDirections.toCapture360Fragment()
                    else
                        ImageManagementFragmentDirections.toPreview360()
                } else {
                    ImageManagementFragmentDirections.toPreview()
                }
            )
            true
        } else {
            false
        }
    }
}
