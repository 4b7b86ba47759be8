/*
 * Gives the edit-info screen factory functions that each return a NavDirections for a navigation
 * call. Every function passes its parameters unchanged to CarModeFlowDirections, so the action ids
 * and argument bundles come from there and this class adds no route of its own.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections

/**
 * The private constructor leaves the companion functions as the only way in.
 */
class EditInfoFragmentDirections private constructor() {
  companion object {
    fun toDefault(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    fun toSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    /**
     * items and current default to null, so only key must be given.
     */
    fun toChoice(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    fun toPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    fun toSecondary(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    fun toTertiary(): NavDirections = CarModeFlowDirections.actionToCapture360()

    fun toQuaternary(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    fun toQuinary(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
