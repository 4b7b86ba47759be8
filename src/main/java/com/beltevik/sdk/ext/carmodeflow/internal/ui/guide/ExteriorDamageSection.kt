/*
 * Lists the required damage photos of the EXTERIOR_DAMAGE capture under a header that carries the
 * damage guide. It uses the tap handling and hasSession from DamageTagSection.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.CapturePhoto
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.list.HeaderViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.ImageViewHolder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType

internal object ExteriorDamageSection : DamageTagSection() {

    override suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {

        // Reads the same capture and tag list as DamageTagsSection, but shows them as required
        // photos.
        val damageCapture = vm.session.getCapture(CaptureType.EXTERIOR_DAMAGE)
        val photos = vm.session.getTagsForCapture(damageCapture)

        // DAMAGE PHOTOS SECTION
        val damagePhotoHeaderText =
            ctx.getString(R.string.fyu_list_flow_required_damage_photo_section)
        // There is no zero branch here, so an empty list is formatted with 0 through the plural
        // resource's own rules.
        val damagePhotoSubHeaderText = ctx.resources.getQuantityString(
            R.plurals.fyu_detail_photo_sub_header_damage_photo,
            photos.size,
            photos.size
        )

        // The damage guide is attached to the header, so it can be opened from the list.
        elements.add(
            HeaderViewHolder
                .createModel()
                .withValue(
                    HeaderViewHolder.HeaderItem(
                        header = damagePhotoHeaderText,
                        subHeader = damagePhotoSubHeaderText,
                        guide = DamagePhotoGuides.guideConfig
                    )
                )
        )

        // No count element follows the images, so this section offers no way to add a new tag.
        photos.forEach { tagWithData ->
            elements.add(
                ImageViewHolder
                    .newModel()
                    .withValue(CapturePhoto(vm.session.directory, tagWithData, CaptureType.EXTERIOR_DAMAGE))
            )
        }
    }

}
