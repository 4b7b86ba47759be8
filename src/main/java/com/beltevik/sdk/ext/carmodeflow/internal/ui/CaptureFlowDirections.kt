/*
 * Builds navigation requests for the capture flow, and each companion function returns a
 * NavDirections for a navigation controller to follow. Most functions forward to
 * CarModeFlowDirections. The tagged route instead wraps the tag and session path in a private
 * NavDirections that packs them into a Bundle. The class holds no state, and its private
 * constructor leaves the companion as the only way in.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

class CaptureFlowDirections private constructor() {
  /**
   * Only navigateWithTag creates this type, pairing one action id with the tag and session path so
   * both are available when the route is taken.
   */
  private data class ActionCapturePhotoFragmentToNextFragment(
    public val tag: TagWithData,
    public val sessionPath: String,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_capture_photo_fragment_to_next_fragment

    public override fun getArguments(): Bundle {
      val result = Bundle()
      // The check looks at the declared class, not the value, so every call takes the same branch.
      // Parcelable wins when TagWithData implements both interfaces.
      if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
        result.putParcelable("tag", this.tag as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
        result.putSerializable("tag", this.tag as Serializable)
      } else {
        throw UnsupportedOperationException(TagWithData::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // The keys "tag" and "sessionPath" are the ones that CaptureVideoTagFragmentArgs.fromBundle
      // and PreviewTagFragmentArgs.fromBundle require.
      result.putString("sessionPath", this.sessionPath)
      return result
    }
  }

  public companion object {
    public fun navigateToCaptureFlow(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    public fun navigateWithSource(source: Int): NavDirections =
        CarModeFlowDirections.actionRotateScreen(source)

    public fun navigateWithTag(tag: TagWithData, sessionPath: String): NavDirections =
        ActionCapturePhotoFragmentToNextFragment(tag, sessionPath)

    /**
     * Null defaults for items and current are forwarded unchanged, so a call with only a key is
     * valid.
     */
    public fun navigateWithOptions(
      key: String,
      items: Array<String>? = null,
      current: String? = null,
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    public fun navigateWithFullscreen(fullscreenOnly: Boolean = false,
        fyuseFullscreen: Boolean = false): NavDirections =
        CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    public fun navigateToPreviewFlow(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun navigateToStaticFlow(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun navigateToFullFlow(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun navigateToAltFlow(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
