/*
 * Builds the NavDirections objects that a 360 capture screen passes to a NavController to leave
 * that screen. Three actions belong to this screen: processing and static photo carry only an
 * action id, and the quality-failed action packs three arguments into a Bundle. The remaining
 * factories forward to the shared CarModeFlowDirections actions, so the same targets are reachable
 * from the other screens. The private constructor leaves the companion factories as the only entry
 * point.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

class Capture360FragmentDirections private constructor() {

    /**
     * Being a data class, two instances compare by value, but the failures array compares by
     * reference, so equal contents in different arrays are not equal.
     */
    private data class ActionDestCapture360FragmentToPreviewQualityFailedFragment(
        val failures: Array<String>? = null,
        val postCapture: Boolean = true,
        val resultFile: String? = null
    ) : NavDirections {
        override fun getActionId() = R.id.action_dest_capture_360_fragment_to_preview_quality_failed_fragment

        /**
         * Each call builds a new Bundle. The keys must match the argument names the target screen
         * reads, and a null failures or resultFile is stored as a null entry rather than left out.
         */
        override fun getArguments() = Bundle().apply {
            putStringArray("failures", failures)
            putBoolean("postCapture", postCapture)
            putString("resultFile", resultFile)
        }
    }

    companion object {

        /**
         * ActionOnlyNavDirections carries the action id and an empty argument Bundle.
         */
        fun toProcessing(): NavDirections = ActionOnlyNavDirections(R.id.action_dest_capture_360_fragment_to_processing_fragment)

        fun forSource(source: Int) = CarModeFlowDirections.actionRotateScreen(source)

        fun forKeyItems(key: String, items: Array<String>? = null, current: String? = null) = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

        fun forFullscreen(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false) = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

        /**
         * When called with no arguments, this sends null failures, postCapture true and null
         * resultFile.
         */
        fun toPreviewQualityFailed(failures: Array<String>? = null, postCapture: Boolean = true, resultFile: String? = null): NavDirections = ActionDestCapture360FragmentToPreviewQualityFailedFragment(failures, postCapture, resultFile)

        fun toStaticPhoto(): NavDirections = ActionOnlyNavDirections(R.id.action_dest_capture_360_fragment_to_static_photo_fragment)

        fun toPhotoFlow() = CarModeFlowDirections.actionToActionDialog()

        fun toModeFlow() = CarModeFlowDirections.actionToAlertDialog()

        fun toEditFlow() = CarModeFlowDirections.actionToCapture360()

        fun toFinishFlow() = CarModeFlowDirections.actionToImageManagement()

        fun toExitFlow() = CarModeFlowDirections.actionToMissingPermission()
    }
}
