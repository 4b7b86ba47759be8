/*
 * Builds the NavDirections that leave the preview interior screen. One local action carries
 * arguments: a private data class packs tag, sessionPath and fullscreenOnly into a Bundle next to
 * its action id. The public factory actionPreviewInteriorInterior is the only way to create it.
 * The other functions return either an argument-free local action or a forward to
 * CarModeFlowDirections.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

class PreviewInteriorDirections private constructor() {
  /**
   * As a data class, two instances with the same three fields compare equal.
   */
  private data class ActionPreviewInteriorFragmentToPreviewInteriorInteriorFragment(
    val tag: TagWithData,
    val sessionPath: String,
    val fullscreenOnly: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_preview_interior_fragment_to_preview_interior_interior_fragment

    /**
     * Each call builds a fresh Bundle. Its keys must match the names the destination reads.
     */
    override fun getArguments(): Bundle {
        val result = Bundle()
        // The branch depends on the declared class, not on the instance. Parcelable is chosen
        // before Serializable.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          // The throw comes from getArguments, not from the factory, so building the directions
          // succeeds and the failure appears only when the arguments are read.
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("sessionPath", this.sessionPath)
        // The flag is written even when it is false, so the destination always finds the key.
        result.putBoolean("fullscreenOnly", this.fullscreenOnly)
        return result
      }
  }

  companion object {
    public fun actionToCaptureInteriorFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_preview_interior_fragment_to_capture_interior_fragment)

    public fun actionWithSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    public fun actionWithChoices(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    public fun actionWithFlags(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false): NavDirections =
        CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    /**
     * The return type NavDirections keeps the private class hidden. fullscreenOnly defaults to
     * false.
     */
    public
        fun actionPreviewInteriorInterior(
          tag: TagWithData,
          sessionPath: String,
          fullscreenOnly: Boolean =
              false
        ): NavDirections = ActionPreviewInteriorFragmentToPreviewInteriorInteriorFragment(tag, sessionPath,
        fullscreenOnly)

    /**
     * These forwards map in order to actionToActionDialog, actionToAlertDialog,
     * actionToCapture360, actionToImageManagement and actionToMissingPermission on
     * CarModeFlowDirections.
     */
    public fun actionToCarModeCapture(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    public fun actionToCarModeProcessing(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun actionToCarModeStatic(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun actionToCarModeStart(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun actionToCarModeEnd(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
