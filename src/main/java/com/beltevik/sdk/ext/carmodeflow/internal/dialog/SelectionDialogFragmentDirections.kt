/*
 * Supplies navigation directions for the selection dialog by forwarding each companion method to
 * the matching CarModeFlowDirections action. Callers never construct the class because the
 * constructor is private.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.dialog

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections

@Suppress("unused")
class SelectionDialogFragmentDirections private constructor() {
    @Suppress("unused")
    companion object {

        fun actionDefault(): NavDirections =
            CarModeFlowDirections.actionToActionDialog()

        /**
         * The arguments are passed through in order with the same nullability and defaults, so the
         * selection action receives key, items and current exactly as given.
         */
        fun actionWithSelection(
            key: String,
            items: Array<String>? = null,
            current: String? = null,
        ): NavDirections =
            CarModeFlowDirections.actionToSelectionDialog(key, items, current)

        fun actionWithFullscreen(
            fullscreenOnly: Boolean = false,
            fyuseFullscreen: Boolean = false,
        ): NavDirections =
            CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

        fun actionWithSource(source: Int): NavDirections =
            CarModeFlowDirections.actionRotateScreen(source)

        fun actionSecondary(): NavDirections =
            CarModeFlowDirections.actionToAlertDialog()

        fun actionTertiary(): NavDirections =
            CarModeFlowDirections.actionToCapture360()

        fun actionQuaternary(): NavDirections =
            CarModeFlowDirections.actionToImageManagement()

        fun actionQuinary(): NavDirections =
            CarModeFlowDirections.actionToMissingPermission()
    }
}
