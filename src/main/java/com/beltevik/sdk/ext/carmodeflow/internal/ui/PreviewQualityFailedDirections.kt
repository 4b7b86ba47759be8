/*
 * Builds the NavDirections that leave the preview quality failed screen. Three local actions
 * without arguments lead to the capture 360, processing and static photo fragments. The remaining
 * functions forward their parameters unchanged to CarModeFlowDirections.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

class PreviewQualityFailedDirections private constructor() {
  companion object {
    /**
     * ActionOnlyNavDirections carries only the action id, with an empty arguments Bundle.
     */
    public fun actionToCapture360Fragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dest_preview_quality_failed_fragment_to_capture_360_fragment)

    /**
     * source is passed through as is, with no range check here.
     */
    public fun actionWithSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    public fun actionWithChoices(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * Both flags default to false, so a call with no arguments requests neither mode.
     */
    public fun actionWithFlags(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false): NavDirections =
        CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    public fun actionToProcessingFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dest_preview_quality_failed_fragment_to_processing_fragment)

    public fun actionToStaticPhotoFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dest_preview_quality_failed_fragment_to_static_photo_fragment)

    /**
     * The destination is set by the delegate, actionToActionDialog, and the same holds for the
     * four forwards below.
     */
    public fun actionToCarModeCapture(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    public fun actionToCarModeProcessing(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun actionToCarModeStatic(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun actionToCarModeStart(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun actionToCarModeEnd(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
