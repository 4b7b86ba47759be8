/*
 * Adds the exterior tags of the main capture to the list and handles taps on them. buildElements
 * first checks that the main fyuse exists and that the process state allows the list. It then adds
 * a header with the ExteriorTagGuides guide, one image per tag and a count element. onItemClick
 * opens the tag preview or tag placement, and it sets the exterior guide before either one.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.CapturePhoto
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.internal.ui.ImageManagementFragmentDirections
import com.beltevik.sdk.ext.carmodeflow.list.HeaderViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.ImageViewHolder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely

internal object ExteriorTagsSection : GuideStep {

    override suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {

        // && binds tighter than ||, so the section is skipped when there is no main fyuse, or when
        // the list is disabled and it is not the case that processing is running with skip
        // validation allowed. For example, with the list disabled, processing on and skipping
        // allowed, building continues.
        if (!hasMainFyuse(vm) || !procVm.listEnabled && (!procVm.processing || !vm.isAllowSkipValidation)) {
            return
        }

        // Outside the tagging flow nothing is added, even when the checks above pass.
        if (vm.isTaggingFlow) {

            val tags = vm.session.getMainCaptureTags()

            // TAGS SECTION
            val tagsHeaderText = ctx.getString(R.string.fyu_list_flow_tags_section)
            // A dedicated zero string is used because the English plural would not pick a separate
            // zero form; for 4 tags the plural is formatted with 4.
            val tagsSubHeaderText = if (tags.isNotEmpty()) {
                ctx.resources.getQuantityString(
                    R.plurals.fyu_detail_photo_sub_header_tags,
                    tags.size,
                    tags.size
                )
            } else {
                ctx.getString(
                    R.string.fyu_detail_photo_sub_header_tags_zero
                )
            }

            elements.add(
                HeaderViewHolder
                    .createModel()
                    .withValue(
                        HeaderViewHolder.HeaderItem(
                        header = tagsHeaderText,
                        subHeader = tagsSubHeaderText,
                        guide = ExteriorTagGuides.guideConfig
                            )
                    )
            )

            tags.forEach {
                elements
                    .add(
                        ImageViewHolder
                            .newModel()
                            .withValue(CapturePhoto(vm.session.directory, it, CaptureType.EXTERIOR))
                    )
            }

            // The count element is built with 1 when there is no current process item and with 8
            // otherwise. onItemClick treats only 1 as a request to place a tag.
            if (!vm.isPreviewOnly && hasMainFyuse(vm)) {
                elements.add(
                    if (procVm.currentItem == null) {
                        buildCountElement(
                            tags.size,
                            1
                        )
                    } else {
                        buildCountElement(
                            tags.size,
                            8
                        )
                    }
                )
            }
        }
    }

    override fun onItemClick(
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        v: View,
        pos: Int,
        item: IdentifiedValue<*>
    ): Boolean {
        val value = item.value
        return when {
            // Only image rows that hold a tag and belong to the EXTERIOR category are handled.
            // Other image rows return false.
            item.getType() == 3 && value is CapturePhoto -> {
                val tagWithData = value.tagWithData
                if (tagWithData != null &&
                    value.category == CaptureType.EXTERIOR
                ) {
                    // Launch Tag Preview
                    if (vm.session.mainCapture != null) {
                        vm.guideConfig = ExteriorTagGuides.guideConfig
                        navController.navigateSafely(ImageManagementFragmentDirections.toPreviewTag(tagWithData, getSessionPath(vm))
                        )
                    } else {
                        // Without a main capture the preview is not opened, and a short toast is
                        // shown instead. The tap still returns true, so it counts as handled.
                        Toast.makeText(v.context, R.string.fyu_capture_main_first, Toast.LENGTH_SHORT)
                            .show()
                    }
                    true
                } else false
            }

            // Placement starts with a null tag and the session path, so the next screen creates
            // the new tag itself.
            matchesType(item, 1) -> {
                // Launch Tag Placement
                vm.guideConfig = ExteriorTagGuides.guideConfig
                navController.navigateSafely(ImageManagementFragmentDirections.toPlaceTag(null, getSessionPath(vm))
                )
                true
            }

            else -> false
        }
    }

}
