/*
 * Gathers the NavDirections that the root screen can follow. Five functions use action ids of
 * their own. toCapture, toCaptureStaticPhoto and toImageManagement carry no arguments, while
 * toPreview and toQualityFailed build private data classes that pack their values into a Bundle.
 * All the other functions forward their parameters unchanged to CarModeFlowDirections.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R

class RootFragmentDirections private constructor() {
  private data class ActionRootToPreview(
    val fullscreenOnly: Boolean = false,
    val fyuseFullscreen: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_root_to_preview

    /**
     * Both flags are always written, and they are false when left at their defaults.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("fullscreenOnly", this.fullscreenOnly)
      result.putBoolean("fyuseFullscreen", this.fyuseFullscreen)
      return result
    }
  }

  /**
   * failures is an Array, so data-class equality compares it by reference. Two instances built
   * from separate arrays with equal contents are not equal.
   */
  private data class ActionRootToQualityFailed(
    val failures: Array<String>? = null,
    val postCapture: Boolean = true,
    val resultFile: String? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_root_to_quality_failed

    /**
     * failures and resultFile may be null and are then stored as null values, so their keys exist
     * even when nothing was given. postCapture is always written and defaults to true.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putStringArray("failures", this.failures)
      result.putBoolean("postCapture", this.postCapture)
      result.putString("resultFile", this.resultFile)
      return result
    }
  }

  companion object {
    fun toCapture(): NavDirections = ActionOnlyNavDirections(R.id.action_root_to_capture)

    fun toSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    fun toChoice(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    fun toPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = ActionRootToPreview(fullscreenOnly, fyuseFullscreen)

    /**
     * Calling toQualityFailed() with no arguments yields failures = null, postCapture = true and
     * resultFile = null.
     */
    fun toQualityFailed(
      failures: Array<String>? = null,
      postCapture: Boolean = true,
      resultFile: String? = null
    ): NavDirections = ActionRootToQualityFailed(failures, postCapture, resultFile)

    fun toCaptureStaticPhoto(): NavDirections =
        ActionOnlyNavDirections(R.id.action_root_to_capture_static_photo)

    fun toSecondaryPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    fun toImageManagement(): NavDirections =
        ActionOnlyNavDirections(R.id.action_root_to_image_management)

    fun toDefault(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    fun toSecondary(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    fun toTertiary(): NavDirections = CarModeFlowDirections.actionToCapture360()

    fun toQuaternary(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    fun toQuinary(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
