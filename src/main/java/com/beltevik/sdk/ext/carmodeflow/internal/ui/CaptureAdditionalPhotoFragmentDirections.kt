/*
 * Builds the NavDirections used to leave the additional-photo capture screen: each companion
 * factory returns an action whose getActionId picks the navigation action and whose getArguments
 * packs the arguments into a Bundle. Two actions are private data classes defined here, one that
 * previews a given photo and one that returns to the capture screen with an optional photo. The
 * other factories forward to CarModeFlowDirections, so their action IDs and argument keys are set
 * there. The private constructor leaves the companion as the only way in.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

class CaptureAdditionalPhotoFragmentDirections private constructor() {
  /**
   * Needs a non-null photo. As a data class, two instances with equal photo and openForEdit
   * compare equal.
   */
  private data class ActionCaptureAdditionalPhotoFragmentToPreviewAdditionalPhotoFragment(
    public val photo: TagWithData,
    public val openForEdit: Boolean = false
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_capture_additional_photo_fragment_to_preview_additional_photo_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    public override fun getArguments(): Bundle {
        val result = Bundle()
        // The Bundle method is chosen at run time by whether TagWithData implements Parcelable,
        // with Parcelable tried before Serializable; the answer is fixed for a given build, so
        // every call takes the same branch and each cast only runs where its check passed.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("photo", this.photo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("photo", this.photo as Serializable)
        } else {
          // If TagWithData is neither, the failure comes here, when navigation asks for the
          // arguments, not when the factory creates the action.
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putBoolean("openForEdit", this.openForEdit)
        return result
      }
  }

  private data class ActionCaptureAdditionalPhotoFragmentToCaptureAdditionalPhotoFragment(
    public val photo: TagWithData?,
    public val openForEdit: Boolean = false
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_capture_additional_photo_fragment_to_capture_additional_photo_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    public override fun getArguments(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // photo may be null, so the nullable cast lets a null be stored under "photo".
          result.putParcelable("photo", this.photo as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("photo", this.photo as Serializable?)
        }
        result.putBoolean("openForEdit", this.openForEdit)
        return result
      }
  }

  public companion object {
    public fun actionToCapture(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    public fun actionToSource(source: Int): NavDirections =
        CarModeFlowDirections.actionRotateScreen(source)

    /**
     * With the defaults, the Bundle holds photo = null and openForEdit = false.
     */
    public fun actionToCaptureAdditionalPhoto(photo: TagWithData? = null, openForEdit: Boolean =
        false): NavDirections =
        ActionCaptureAdditionalPhotoFragmentToCaptureAdditionalPhotoFragment(photo, openForEdit)

    public fun actionToSelection(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    public fun actionToFullscreen(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean =
        false): NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly,
        fyuseFullscreen)

    public fun actionToSettings(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    /**
     * Unlike actionToCaptureAdditionalPhoto, photo has no default and cannot be null, because it
     * feeds the non-null field of the preview action.
     */
    public fun actionToPreviewAdditionalPhoto(photo: TagWithData, openForEdit: Boolean = false):
        NavDirections = ActionCaptureAdditionalPhotoFragmentToPreviewAdditionalPhotoFragment(photo,
        openForEdit)

    public fun actionToRecord(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun actionToReview(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun actionToResult(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
