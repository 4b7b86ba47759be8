package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import android.view.View
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.list.HeaderViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.ImageViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.RatioAddItemViewHolder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.internal.model.CapturePhoto
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.internal.ui.ImageManagementFragmentDirections
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely

/**
 * Builds the interior tags section and handles taps on its tag photos and its add item. A header,
 * one image per tag and an optional add item are added only for a theta capture that has a main
 * fyuse. Taps on a tag photo open its preview, and taps on the add item open tag placement. Before
 * either navigation, interiorTagsConfig is stored in vm.guideConfig. With the value 5, the
 * fallback add item is matched by ThetaInteriorStep.onItemClick rather than by this step.
 */
object InteriorTagsStep : GuideStep {
    override suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {
        // Without a theta capture or a main fyuse the section adds nothing at all.
        if (vm.isThetaCapture && hasMainFyuse(vm)) {
            var mainFyusePresent = false
            val file = vm.session.getInteriorFile()
            if (file != null && file.exists()) mainFyusePresent = true

            val tags = vm.session.getInteriorTags()

            // check for tags
            if (mainFyusePresent && (tags.isNotEmpty() || !vm.isPreviewOnly)) {
                val subHeader = if (tags.isNotEmpty()) {
                    ctx.resources.getQuantityString(
                        R.plurals.fyu_detail_photo_sub_header_interior_tags,
                        tags.size,
                        tags.size
                    )
                } else {
                    ctx.getString(R.string.fyu_detail_photo_sub_header_interior_tags_zero)
                }
                // With no tags and no tagging flow, even this branch adds nothing, including no
                // header.
                if (vm.isTaggingFlow || tags.isNotEmpty()) {
                    elements.add(
                        HeaderViewHolder.createModel().withValue(
                            HeaderViewHolder.HeaderItem(
                                ctx.getString(R.string.fyu_list_flow_interior_tags_section),
                                subHeader,
                                interiorTagsConfig
                            )
                        )
                    )
                    for (tag in tags) {
                        elements.add(
                            ImageViewHolder.newModel().withValue(
                                CapturePhoto(vm.session.directory, tag, CaptureType.INTERIOR)
                            )
                        )
                    }
                    // An add item appears only when editing is allowed in the tagging flow. The
                    // value 3 is what onItemClick tests with matchesType(data, 3), and the count
                    // picks a ratio add item for 0 tags or a plain one otherwise.
                    if (!vm.isPreviewOnly && vm.isTaggingFlow) {
                        val element =
                            buildCountElement(tags.size, 3)
                        elements.add(element)
                    }
                }
            } else {
                // This branch is reached when the interior file is missing, or when there are no
                // tags and the view is preview-only.
                if (vm.isTaggingFlow) {
                    // header including tutorial access
                    elements.add(
                        HeaderViewHolder.createModel().withValue(
                            HeaderViewHolder.HeaderItem(
                                ctx.getString(R.string.fyu_list_flow_interior_tags_section),
                                ctx.getString(R.string.fyu_list_flow_add_interior_tags_subtitle),
                                interiorTagsConfig
                            )
                        )
                    )
                    // The value 5 matches ThetaInteriorStep's matchesType(data, 5), so tapping
                    // this item leads to interior capture or preview.
                    val element =
                        RatioAddItemViewHolder.createModel().withValue(5)
                    elements.add(element)
                }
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
        return when {
            // For a type-3 photo, this branch decides the result even when the tag check fails; it
            // then returns false.
            data.getType() == 3 && data.value is CapturePhoto -> {
                val capturePhoto = data.value as CapturePhoto
                val tag = capturePhoto.tagWithData
                // Photos with no tag data, or with a category other than INTERIOR, are left to
                // other steps.
                if (tag != null && capturePhoto.category == CaptureType.INTERIOR) {
                    vm.guideConfig = interiorTagsConfig
                    navController.navigateSafely(
                        ImageManagementFragmentDirections.toPreviewInteriorTag(tag, getSessionPath(vm))
                    )
                    true
                } else {
                    false
                }
            }

            // Opens tag placement with a null first argument, whereas the photo branch passes an
            // existing tag.
            matchesType(data, 3) -> {
                vm.guideConfig = interiorTagsConfig
                navController.navigateSafely(
                    ImageManagementFragmentDirections.toPlaceInterior(
                        null, getSessionPath(vm)
                    )
                )
                true
            }

            else -> {
                false
            }
        }
    }
}
