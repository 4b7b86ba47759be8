/*
 * Supplies the ways out of the 360 preview screen. Only the return to the 360 capture screen is
 * its own action, and it carries no arguments. Every other factory forwards to
 * CarModeFlowDirections, the same as the matching factories on the capture screen.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

class Preview360FragmentDirections private constructor() {

    companion object {

        fun toCapture360Fragment(): NavDirections = ActionOnlyNavDirections(R.id.action_dest_preview_360_fragment_to_capture_360_fragment)

        fun forSource(source: Int) = CarModeFlowDirections.actionRotateScreen(source)

        fun forKeyItems(key: String, items: Array<String>? = null, current: String? = null) = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

        fun forFullscreen(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false) = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

        fun toPhotoFlow() = CarModeFlowDirections.actionToActionDialog()

        fun toModeFlow() = CarModeFlowDirections.actionToAlertDialog()

        fun toEditFlow() = CarModeFlowDirections.actionToCapture360()

        fun toFinishFlow() = CarModeFlowDirections.actionToImageManagement()

        fun toExitFlow() = CarModeFlowDirections.actionToMissingPermission()
    }
}
