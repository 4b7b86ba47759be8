/*
 * Lists the NavDirections that the processing screen can follow, and most of them forward to
 * CarModeFlowDirections. toPreview instead builds a local action with its own id.
 * toSecondaryPreview reaches the preview through CarModeFlowDirections with the same two flags, so
 * the two differ only in which action id the navigator resolves.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

class ProcessingFragmentDirections private constructor() {
  /**
   * Holds an immutable pair of flags with a fixed action id. As a data class, two instances with
   * equal flags compare equal.
   */
  private data class ActionDestProcessingFragmentToPreviewFragment(
    val fullscreenOnly: Boolean = false,
    val fyuseFullscreen: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_dest_processing_fragment_to_preview_fragment

    /**
     * A new Bundle is built on every call and both flags are always written. With the defaults,
     * the destination reads false rather than finding a missing key.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("fullscreenOnly", this.fullscreenOnly)
      result.putBoolean("fyuseFullscreen", this.fyuseFullscreen)
      return result
    }
  }

  companion object {
    fun toDefault(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    fun toSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    fun toChoice(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    fun toPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = ActionDestProcessingFragmentToPreviewFragment(fullscreenOnly, fyuseFullscreen)

    fun toSecondary(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    fun toSecondaryPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    fun toTertiary(): NavDirections = CarModeFlowDirections.actionToCapture360()

    fun toQuaternary(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    fun toQuinary(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
