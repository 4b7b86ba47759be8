/*
 * Adds the additional-photos part of the image list and handles taps on it. buildElements appends,
 * in order, a header that carries the AdditionalPhotoGuides guide, one image model per unbound
 * session tag and, outside preview-only mode, a count element. onItemClick reacts to those same
 * rows. Before opening the preview or capture screen, it writes the same guide config into the
 * shared CarModeFlowViewModel.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import android.view.View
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
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely

internal object AdditionalPhotosSection : GuideStep {

    override suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {

        // The whole section, header included, is skipped unless the view model enables additional
        // photos, so nothing is added to elements in that case.
        if (vm.isAdditionalPhotos) {
            val additionalPhotos = vm.session.getUnboundTags()

            // ADDITIONAL PHOTOS SECTION
            val additionalPhotosHeaderText =
                ctx.getString(R.string.fyu_list_flow_additional_photos_section)

            // Android picks plural forms by locale grammar, and in English a count of 0 falls into
            // the "other" form. Zero therefore gets its own string, while for 3 photos the plural
            // is formatted with 3.
            val additionalPhotosSubHeaderText = if (additionalPhotos.isNotEmpty()) {
                ctx.resources.getQuantityString(
                    R.plurals.fyu_detail_photo_sub_header_additional_photos,
                    additionalPhotos.size,
                    additionalPhotos.size
                )
            } else {
                ctx.getString(R.string.fyu_detail_photo_sub_header_additional_photos_zero)
            }

            // Attaching the guide config to the header lets the guide also be opened from the
            // list, not only from the capture and preview screens.
            elements.add(
                HeaderViewHolder
                    .createModel()
                    .withValue(
                        HeaderViewHolder.HeaderItem(
                            header = additionalPhotosHeaderText,
                            subHeader = additionalPhotosSubHeaderText,
                            guide = AdditionalPhotoGuides.guideConfig
                        )
                    )
            )

            // Every unbound tag becomes a CapturePhoto tagged UNBOUND; onItemClick checks that
            // category before it handles a tap.
            additionalPhotos
                .forEach {
                    elements
                        .add(
                            ImageViewHolder
                                .newModel()
                                .withValue(CapturePhoto(vm.session.directory, it, CaptureType.UNBOUND))
                        )
                }
            // The 2 given here is the same value that onItemClick checks with matchesType to start
            // a new capture.
            if (!vm.isPreviewOnly) elements.add(buildCountElement(
                additionalPhotos.size,
                2
            ))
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
            // Only image rows that hold a tag and belong to the UNBOUND category are handled here.
            // Any other image row returns false so that it stays unhandled by this step.
            item.getType() == 3 && value is CapturePhoto -> {

                val tagWithData = value.tagWithData
                if (tagWithData != null &&
                    value.category == CaptureType.UNBOUND
                ) {
                    // guideConfig is set before navigating so the next screen uses this guide.
                    vm.guideConfig = AdditionalPhotoGuides.guideConfig
                    navController.navigateSafely(ImageManagementFragmentDirections.toPreviewAdditionalPhoto(tagWithData, openForEdit = true)
                    )

                    true
                } else false
            }
            // Starts capture for a brand-new photo by passing a TagWithData wrapped around an
            // empty Tag, instead of an existing tag.
            matchesType(item, 2) -> {

                // The guide is assigned here as well, so the capture screen shows it the same way
                // the preview screen does.
                vm.guideConfig = AdditionalPhotoGuides.guideConfig
                navController.navigateSafely(ImageManagementFragmentDirections.toCaptureAdditionalPhoto(TagWithData(Tag()), false)
                )

                true
            }
            else -> false
        }
    }
}
