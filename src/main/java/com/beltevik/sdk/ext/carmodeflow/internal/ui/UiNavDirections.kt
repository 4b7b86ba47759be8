/*
 * Groups the car mode flow's navigation targets behind a holder that cannot be instantiated, so
 * they are reached only through its companion. Every factory passes its parameters unchanged to
 * one CarModeFlowDirections action and returns the NavDirections that action builds.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections

/**
 * Navigation directions of the car mode flow, delegating to [CarModeFlowDirections].
 */
class UiNavDirections private constructor() {
    companion object {
        fun toCarModeStart(): NavDirections = CarModeFlowDirections.actionToActionDialog()

        fun toCapture(direction: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(direction)

        /**
         * items and selected default to null, so toSelection("k") builds a selection action that
         * carries only the key.
         */
        fun toSelection(key: String, items: Array<String>? = null, selected: String? = null): NavDirections =
            CarModeFlowDirections.actionToSelectionDialog(key, items, selected)

        /**
         * Calling toCameraOptions() with no arguments passes false for both nextGPS and nextFyuse.
         */
        fun toCameraOptions(nextGPS: Boolean = false, nextFyuse: Boolean = false): NavDirections =
            CarModeFlowDirections.actionToPreview(nextGPS, nextFyuse)

        fun toReview(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

        fun toSettings(): NavDirections = CarModeFlowDirections.actionToCapture360()

        fun toTagSelection(): NavDirections = CarModeFlowDirections.actionToImageManagement()

        fun toSummary(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
    }
}
