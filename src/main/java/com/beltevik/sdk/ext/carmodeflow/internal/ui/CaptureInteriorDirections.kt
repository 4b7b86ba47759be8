/*
 * Builds the NavDirections that leave the interior capture screen. One action uses a local action
 * id and carries no arguments. All the others forward to CarModeFlowDirections, so the same shared
 * destinations can be reached from here, and their parameters pass through unchanged.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

/**
 * The private constructor means the class is never instantiated, so callers use only the companion
 * functions.
 */
class CaptureInteriorDirections private constructor() {
  companion object {
    /**
     * ActionOnlyNavDirections holds just this action id and supplies an empty arguments Bundle.
     */
    public fun actionToPreviewInterior(): NavDirections =
        ActionOnlyNavDirections(R.id.action_capture_interior_fragment_to_preview_interior_fragment)

    public fun actionWithSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    /**
     * items and current default to null, so a caller can pass only key.
     */
    public fun actionWithChoices(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    public fun actionWithFlags(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false): NavDirections =
        CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    /**
     * The five carMode functions map in order to actionToActionDialog, actionToAlertDialog,
     * actionToCapture360, actionToImageManagement and actionToMissingPermission. The destination
     * comes from the delegate, not from the name used here.
     */
    public fun actionToCarModeCapture(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    public fun actionToCarModeProcessing(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun actionToCarModeStatic(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun actionToCarModeStart(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun actionToCarModeEnd(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
