/*
 * Builds the NavDirections that the empty screen can follow. Only toRoot uses an action id of its
 * own, wrapped in ActionOnlyNavDirections with no arguments. Every other function forwards its
 * parameters unchanged to CarModeFlowDirections.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

class EmptyFragmentDirections private constructor() {
  companion object {
    /**
     * No arguments travel with this action, unlike toSource or toChoice.
     */
    fun toRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_empty_to_root)

    fun toSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    fun toChoice(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * Both flags default to false, so toPreview() with no arguments asks for a preview with
     * neither flag set.
     */
    fun toPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    fun toDefault(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    fun toSecondary(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    fun toTertiary(): NavDirections = CarModeFlowDirections.actionToCapture360()

    fun toQuaternary(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    fun toQuinary(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
