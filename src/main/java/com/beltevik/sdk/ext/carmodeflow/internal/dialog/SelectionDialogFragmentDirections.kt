package com.beltevik.sdk.ext.carmodeflow.internal.dialog

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections

/**
 * Every action delegates to CarModeFlowDirections, so destinations and arguments are defined
 * there. This class only adds names in this package.
 */
@Suppress("unused")
class SelectionDialogFragmentDirections private constructor() {
    @Suppress("unused")
    companion object {

        fun actionDefault(): NavDirections =
            CarModeFlowDirections.actionDefault()

        /**
         * Only key is required. items and current default to null and are passed on unchanged.
         */
        fun actionWithSelection(
            key: String,
            items: Array<String>? = null,
            current: String? = null,
        ): NavDirections =
            CarModeFlowDirections.actionWithSelection(key, items, current)

        /**
         * Both flags default to false when omitted.
         */
        fun actionWithFullscreen(
            fullscreenOnly: Boolean = false,
            fyuseFullscreen: Boolean = false,
        ): NavDirections =
            CarModeFlowDirections.actionWithFullscreen(fullscreenOnly, fyuseFullscreen)

        fun actionWithSource(source: Int): NavDirections =
            CarModeFlowDirections.actionWithSource(source)

        fun actionSecondary(): NavDirections =
            CarModeFlowDirections.actionSecondary()

        fun actionTertiary(): NavDirections =
            CarModeFlowDirections.actionTertiary()

        fun actionQuaternary(): NavDirections =
            CarModeFlowDirections.actionQuaternary()

        fun actionQuinary(): NavDirections =
            CarModeFlowDirections.actionQuinary()
    }
}
