/*
 * Builds the NavDirections used to leave the tag placement screen. The companion is the only entry
 * point, since the constructor is private. Eight of its ten factory functions forward to
 * CarModeFlowDirections. toPlaceTag and toMoveTag wrap their arguments in two private actions.
 * Each of these actions pairs an R.id action id with a Bundle that getArguments builds anew on
 * every call. The tag goes under the "tag" key, as Parcelable or Serializable depending on which
 * interface TagWithData implements.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

import java.io.Serializable

class PlaceTagFragmentDirections private constructor() {
  /**
   * Here the tag is non-null, unlike the nullable tag in PlaceTagFragmentArgs.
   */
  private data class ActionPlaceTagFragmentToNextFragment(
    val tag: TagWithData,
    val choices: Serializable? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_place_tag_fragment_to_next_fragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
        result.putParcelable("tag", this.tag as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
        result.putSerializable("tag", this.tag as Serializable)
      } else {
        // The check is on the class, so if TagWithData implements neither interface, every call
        // throws.
        throw UnsupportedOperationException(TagWithData::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // Serializable is compared with itself here, so the first test is false and the second is
      // true. As a result, choices, including null, is always written with putSerializable under
      // "choices".
      if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
        result.putParcelable("choices", this.choices as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
        result.putSerializable("choices", this.choices as Serializable?)
      }
      return result
    }
  }

  private data class ActionMoveTagFragmentToNextFragment(
    val tag: TagWithData,
    val sessionPath: String,
    val fullscreenOnly: Boolean = false
  ) : NavDirections {
    /**
     * The id must match an action in the navigation graph, or navigating with this direction fails
     * at runtime.
     */
    override fun getActionId(): Int = R.id.action_move_tag_fragment_to_next_fragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
        result.putParcelable("tag", this.tag as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
        result.putSerializable("tag", this.tag as Serializable)
      } else {
        throw UnsupportedOperationException(TagWithData::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      result.putString("sessionPath", this.sessionPath)
      // putBoolean always writes the key, so the destination sees an explicit false when the
      // default is used.
      result.putBoolean("fullscreenOnly", this.fullscreenOnly)
      return result
    }
  }

  companion object {
    fun openCapture(): NavDirections =
        CarModeFlowDirections.actionToActionDialog()

    /**
     * source is passed through unchanged as the only argument of the rotate-screen action.
     */
    fun openCaptureFromSource(source: Int): NavDirections =
        CarModeFlowDirections.actionRotateScreen(source)

    /**
     * With the default null choices, the "choices" key is still written, holding null.
     */
    fun toPlaceTag(
      tag: TagWithData,
      choices: Serializable? = null
    ): NavDirections = ActionPlaceTagFragmentToNextFragment(tag,
        choices)

    fun toMoveTag(
      tag: TagWithData,
      sessionPath: String,
      fullscreenOnly: Boolean = false
    ): NavDirections = ActionMoveTagFragmentToNextFragment(tag, sessionPath, fullscreenOnly)

    /**
     * items and current may be null and are forwarded as given.
     */
    fun toSelectList(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * Both flags default to false and are forwarded in this order, fullscreenOnly first.
     */
    fun toFyuseOptions(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    fun toSettings(): NavDirections =
        CarModeFlowDirections.actionToAlertDialog()

    fun toHelp(): NavDirections =
        CarModeFlowDirections.actionToCapture360()

    fun toSummary(): NavDirections =
        CarModeFlowDirections.actionToImageManagement()

    fun toFinish(): NavDirections =
        CarModeFlowDirections.actionToMissingPermission()
  }
}
