/*
 * Builds the NavDirections used to leave the pick-photo screen. A private constructor leaves only
 * companion factories. Eight of the nine return a shared CarModeFlowDirections action, while
 * toNextFragment wraps its arguments in a private data class. When navigation asks that object for
 * getArguments, it packs tag, sessionPath and fullscreenOnly into a fresh Bundle under fixed
 * string keys that the destination reads back.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

class PickPhotoFragmentDirections private constructor() {
  companion object {
    fun toCarModeStart(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    fun toChoiceDialog(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * This is the only factory here that builds a local action. The tag and sessionPath arguments
     * are required, and fullscreenOnly becomes false when the caller omits it, so the bundle
     * always carries an explicit boolean.
     */
    fun toNextFragment(
      tag: TagWithData,
      sessionPath: String,
      fullscreenOnly: Boolean = false
    ): NavDirections = ActionPickPhotoFragmentToNextFragment(tag, sessionPath,
        fullscreenOnly)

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
   * As a data class, two instances with the same tag, sessionPath and fullscreenOnly compare
   * equal.
   */
  private data class ActionPickPhotoFragmentToNextFragment(
    val tag: TagWithData,
    val sessionPath: String,
    val fullscreenOnly: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_pick_photo_fragment_to_next_fragment

    /**
     * A new Bundle is built on every call from this instance's read-only fields, so repeated calls
     * give equal contents.
     */
    override fun getArguments(): Bundle = Bundle().apply {
      // The branch is chosen from TagWithData's declared class, not from the runtime value.
      // Parcelable wins if the class implements both interfaces, Serializable is the fallback, and
      // if it implements neither, every call to getArguments throws.
      if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
        putParcelable("tag", this@ActionPickPhotoFragmentToNextFragment.tag as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
        putSerializable("tag", this@ActionPickPhotoFragmentToNextFragment.tag as Serializable)
      } else {
        throw UnsupportedOperationException(TagWithData::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // These string keys must match the names the receiving screen reads. Renaming one on only
      // one side leaves that argument absent at the destination.
      putString("sessionPath", this@ActionPickPhotoFragmentToNextFragment.sessionPath)
      putBoolean("fullscreenOnly", this@ActionPickPhotoFragmentToNextFragment.fullscreenOnly)
    }
  }
}
