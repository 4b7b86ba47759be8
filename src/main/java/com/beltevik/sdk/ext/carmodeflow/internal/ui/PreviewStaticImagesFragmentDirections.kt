/*
 * Lists the navigation requests reachable from the multi-image static preview screen, each a
 * companion function returning NavDirections. Only navigateToCaptureStaticImage builds its own
 * ActionOnlyNavDirections from a local action id and carries no arguments. The remaining functions
 * delegate to CarModeFlowDirections with the caller's values. The class keeps no state and cannot
 * be instantiated.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

public class PreviewStaticImagesFragmentDirections private constructor() {
  public companion object {
    /**
     * The local action id here is separate from the one used by the single-image preview, even
     * though both functions share a name.
     */
    public fun navigateToCaptureStaticImage(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dest_preview_static_images_fragment_to_capture_static_image_fragment)

    public fun navigateWithSource(source: Int): NavDirections =
        CarModeFlowDirections.actionRotateScreen(source)

    public fun navigateWithOptions(
      key: String,
      items: Array<String>? = null,
      current: String? = null,
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * Omitted flags default to false before they are forwarded.
     */
    public fun navigateWithFullscreen(fullscreenOnly: Boolean = false,
        fyuseFullscreen: Boolean = false): NavDirections =
        CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    public fun navigateToCaptureFlow(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    public fun navigateToPreviewFlow(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun navigateToStaticFlow(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun navigateToFullFlow(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun navigateToAltFlow(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
