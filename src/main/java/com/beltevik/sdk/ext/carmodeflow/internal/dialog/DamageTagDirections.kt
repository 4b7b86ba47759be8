/*
 * Provides navigation directions for the damage-tag screen by forwarding each factory method to
 * the matching action on CarModeFlowDirections, so callers get a ready NavDirections. The private
 * constructor blocks instances, so every entry point is reached through the companion object.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.dialog

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections

@Suppress("unused")
class DamageTagDirections private constructor() {
    @Suppress("unused")
    companion object {

        fun actionDefault(): NavDirections =
            CarModeFlowDirections.actionToActionDialog()

        /**
         * The arguments go through in the same order, keeping their nullability and defaults, so
         * key, items and current reach the selection action unchanged.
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
