/*
 * Lists the damage tags of the session's EXTERIOR_DAMAGE capture: a header, one image per tag and,
 * unless in preview-only mode, a count element. Tap handling and the session check come from
 * DamageTagSection.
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

internal object DamageTagsSection : DamageTagSection() {

    override suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {

        // The tags are read from the EXTERIOR_DAMAGE capture each time the list is built, so new
        // tags show up on the next rebuild.
        val damageCapture = vm.session.getCapture(CaptureType.EXTERIOR_DAMAGE)
        val tags = vm.session.getTagsForCapture(damageCapture)

        // DAMAGE TAGS SECTION
        val damageTagsHeaderText =
            ctx.getString(R.string.fyu_list_flow_damage_tags_section)
        // An empty list shows a tap-to-add prompt instead of a count. With 2 tags, the plural is
        // formatted with 2.
        val damageTagsSubHeaderText = if (tags.isNotEmpty()) {
            ctx.resources.getQuantityString(
                R.plurals.fyu_detail_photo_sub_header_damage_tags,
                tags.size,
                tags.size
            )
        } else {
            ctx.getString(R.string.fyu_detail_photo_sub_header_damage_tags_tap_to_add)
        }

        // This header has no guide attached, unlike the one in ExteriorDamageSection.
        elements.add(
            HeaderViewHolder
                .createModel()
                .withValue(
                    HeaderViewHolder.HeaderItem(
                        header = damageTagsHeaderText,
                        subHeader = damageTagsSubHeaderText
                    )
                )
        )

        tags.forEach { photo ->
            elements.add(
                ImageViewHolder
                    .newModel()
                    .withValue(CapturePhoto(vm.session.directory, photo, CaptureType.EXTERIOR_DAMAGE))
            )
        }
        // The 6 matches the matchesType check in DamageTagSection.onItemClick that calls
        // captureDamageTag with no tag.
        if (!vm.isPreviewOnly) {
            elements.add(
                buildCountElement(
                    tags.size,
                    6
                )
            )
        }

    }

}
