/*
 * Shared base for the sections that list EXTERIOR_DAMAGE tags; subclasses supply buildElements.
 * hasSession reports whether a required damage photo is still missing. onItemClick sends a tapped
 * tag to preview or capture, or starts a new one. Every capture path goes through
 * captureDamageTag, which sets the damage guide and then picks a destination from the view model's
 * damageTagTypes.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.view.View
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.internal.model.CapturePhoto
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.internal.ui.ImageManagementFragmentDirections
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.sessionshare.tags.isNotSkipable
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.session.getDamageCapture
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.model.TagType
import java.io.Serializable

internal abstract class DamageTagSection: GuideStep {

    /**
     * Returns true as soon as one non-skippable tag of the damage capture has a file that cannot
     * be resolved in the session. Skippable tags never make it true, and an empty tag list gives
     * false.
     */
    override fun hasSession(vm: CarModeFlowViewModel): Boolean {
        return vm.session.getTagsForCapture(vm.session.getDamageCapture())
            .any { it.isNotSkipable() && vm.session.resolveSessionFile(it.tag.file) == null }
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
            // A damage row whose tag has no file yet still needs its photo, so it goes to capture
            // and the existing tag is reused. A row that has a file opens the preview together
            // with the session path.
            item.getType() == 3 && value is CapturePhoto -> {
                val tagWithData = value.tagWithData
                if (tagWithData != null &&
                    value.category == CaptureType.EXTERIOR_DAMAGE
                ) {

                    if (tagWithData.tag.file == null) {
                        captureDamageTag(vm, navController, tagWithData)
                    } else {
                        navController.navigateSafely(ImageManagementFragmentDirections.toPreviewDamageTag(tagWithData, getSessionPath(vm))
                        )
                    }
                    true
                } else false
            }

            // Matches the count element that DamageTagsSection builds with 6, and starts a new tag
            // from the default empty Tag.
            matchesType(item, 6) -> {
                captureDamageTag(vm, navController)
                true
            }

            else -> false
        }
    }

    /**
     * tagWithData defaults to a new empty Tag, so a caller that omits it starts a fresh damage
     * tag.
     */
    private fun captureDamageTag(
        vm: CarModeFlowViewModel,
        navController: NavController,
        tagWithData: TagWithData = TagWithData(Tag())
    ) {
        vm.guideConfig = DamagePhotoGuides.guideConfig
        // With exactly one allowed type, PHOTO goes to photo capture and any other type goes to
        // fyuse capture. With zero types or with two or more, the selection screen opens and
        // receives the list.
        navController.navigateSafely(if (vm.damageTagTypes.size == 1) {
                // Navigate directly to capture destination
                if (vm.damageTagTypes.firstOrNull() == TagType.PHOTO) {
                    ImageManagementFragmentDirections.toCapturePhotoDamageTag(tagWithData, getSessionPath(vm))
                } else {
                    ImageManagementFragmentDirections.toCaptureFyuseDamageTag(tagWithData, getSessionPath(vm))
                }
            } else {
                // Navigate to Tag Type Selection screen
                ImageManagementFragmentDirections.toSelectDamageTagType(
                    tagWithData,
                    vm.damageTagTypes as Serializable
                )
            }
        )
    }
}
