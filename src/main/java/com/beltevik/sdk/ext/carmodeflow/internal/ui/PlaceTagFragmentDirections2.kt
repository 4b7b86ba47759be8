/*
 * Builds the NavDirections used to leave the tag placement screen. Companion factories either
 * return a shared CarModeFlowDirections action or construct one of two private data classes. Those
 * classes hold their values until navigation calls getActionId and getArguments. Each then writes
 * its fields into a fresh Bundle under fixed string keys, choosing putParcelable or
 * putSerializable from declared types rather than runtime values.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

/**
 * The private constructor makes the companion the only entry point; the class itself is never
 * instantiated.
 */
class PlaceTagFragmentDirections2 private constructor() {
  companion object {
    fun toCarModeStart(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    fun toChoiceDialog(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * The choices argument is typed Serializable and may be null. When omitted it defaults to
     * null, which is still written under the "choices" key.
     */
    fun toSelectInteriorTagType(tag: TagWithData, choices: Serializable? = null): NavDirections =
        ActionPlaceTagFragmentToSelectInteriorTagTypeFragment(tag, choices)

    /**
     * Mirrors the pick-photo next action: tag and sessionPath are required, and an omitted
     * fullscreenOnly is sent as an explicit false.
     */
    fun toPreviewInteriorTag(
      tag: TagWithData,
      sessionPath: String,
      fullscreenOnly: Boolean = false
    ): NavDirections = ActionPlaceTagFragmentToPreviewInteriorTagFragment(tag, sessionPath,
        fullscreenOnly)

    /**
     * Both flags default to false and pass unchanged into the shared preview action.
     */
    fun toCarModeOptions(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    fun toCarModeFromSource(source: Int): NavDirections =
        CarModeFlowDirections.actionRotateScreen(source)

    fun toCarModeCapture(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    fun toCarModeReview(): NavDirections = CarModeFlowDirections.actionToCapture360()

    fun toCarModeUpload(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    fun toCarModeDone(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }

  /**
   * Carries a required tag plus optional choices to the interior tag type selection action.
   */
  private data class ActionPlaceTagFragmentToSelectInteriorTagTypeFragment(
    val tag: TagWithData,
    val choices: Serializable? = null
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_place_tag_fragment_to_select_interior_tag_type_fragment

    /**
     * The tag is written first. If TagWithData is neither Parcelable nor Serializable, the throw
     * happens before "choices" is reached.
     */
    override fun getArguments(): Bundle = Bundle().apply {
      if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
        putParcelable("tag", this@ActionPlaceTagFragmentToSelectInteriorTagTypeFragment.tag as
            Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
        putSerializable("tag", this@ActionPlaceTagFragmentToSelectInteriorTagTypeFragment.tag as
            Serializable)
      } else {
        throw UnsupportedOperationException(TagWithData::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // The check compares Serializable with Parcelable rather than the value's class.
      // Serializable does not extend Parcelable, so the first branch is never taken and choices
      // always goes through putSerializable, null included.
      if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
        putParcelable("choices",
            this@ActionPlaceTagFragmentToSelectInteriorTagTypeFragment.choices as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
        putSerializable("choices",
            this@ActionPlaceTagFragmentToSelectInteriorTagTypeFragment.choices)
      }
    }
  }

  /**
   * Carries tag, sessionPath and fullscreenOnly to the interior tag preview action.
   */
  private data class ActionPlaceTagFragmentToPreviewInteriorTagFragment(
    val tag: TagWithData,
    val sessionPath: String,
    val fullscreenOnly: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_place_tag_fragment_to_preview_interior_tag_fragment

    /**
     * Each call builds a new Bundle. The tag branch order is the same as in the other action
     * classes, so a TagWithData implementing both interfaces is always parcelled.
     */
    override fun getArguments(): Bundle = Bundle().apply {
      if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
        putParcelable("tag", this@ActionPlaceTagFragmentToPreviewInteriorTagFragment.tag as
            Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
        putSerializable("tag", this@ActionPlaceTagFragmentToPreviewInteriorTagFragment.tag as
            Serializable)
      } else {
        throw UnsupportedOperationException(TagWithData::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // The sessionPath string and the fullscreenOnly boolean are written unconditionally, after
      // the tag, under keys the destination must read by these exact names.
      putString("sessionPath", this@ActionPlaceTagFragmentToPreviewInteriorTagFragment.sessionPath)
      putBoolean("fullscreenOnly", this@ActionPlaceTagFragmentToPreviewInteriorTagFragment.fullscreenOnly)
    }
  }
}
