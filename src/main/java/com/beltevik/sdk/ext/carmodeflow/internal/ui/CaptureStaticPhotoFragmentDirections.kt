/*
 * Supplies the navigation requests available from the static photo capture screen, each as a
 * companion function returning a NavDirections. Four of them wrap a local action id in
 * ActionOnlyNavDirections, which carries an empty argument Bundle. The rest forward the caller's
 * parameters to CarModeFlowDirections. There is no state, and the private constructor leaves the
 * companion as the only entry point.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

public class CaptureStaticPhotoFragmentDirections private constructor() {
  public companion object {
    /**
     * ActionOnlyNavDirections passes no arguments, so nothing from this screen reaches the target
     * through this route.
     */
    public fun navigateToCapture360(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dest_capture_static_photo_fragment_to_capture_360_fragment)

    /**
     * Items and current default to null and are passed through as given, so a key alone is enough.
     */
    public fun navigateWithOptions(
      key: String,
      items: Array<String>? = null,
      current: String? = null,
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * Both flags default to false when omitted and reach CarModeFlowDirections unchanged.
     */
    public fun navigateWithFullscreen(fullscreenOnly: Boolean = false,
        fyuseFullscreen: Boolean = false): NavDirections =
        CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    public fun navigateWithSource(source: Int): NavDirections =
        CarModeFlowDirections.actionRotateScreen(source)

    public fun navigateToPreviewStaticPhoto(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dest_capture_static_photo_fragment_to_preview_static_photo_fragment)

    public fun navigateToPreviewStaticPhotos(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dest_capture_static_photo_fragment_to_preview_static_photos_fragment)

    /**
     * This route, like the other three local ones, carries only its action id.
     */
    public fun navigateToSelf(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dest_capture_static_photo_fragment_to_self)

    public fun navigateToCaptureFlow(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    public fun navigateToPreviewFlow(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun navigateToStaticFlow(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun navigateToFullFlow(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun navigateToAltFlow(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
