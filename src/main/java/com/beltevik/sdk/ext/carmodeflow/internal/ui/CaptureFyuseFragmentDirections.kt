/*
 * Builds the navigation directions used from the capture screen. Only one action has its own type:
 * a private NavDirections that packs a tag, a session path and a fullscreen flag into a Bundle. It
 * uses the same keys that CaptureFyuseTagFragmentArgs.fromBundle reads back. Every other companion
 * function forwards to CarModeFlowDirections, so this screen shares the flow-wide actions. The
 * private constructor leaves the companion functions as the only entry point.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

class CaptureFyuseFragmentDirections private constructor() {
    /**
     * Kept private so callers can obtain it only through actionToNextFragment; as a data class,
     * two instances with equal fields compare equal.
     */
    private data class ActionCaptureFyuseFragmentToNextFragment(
        val tag: TagWithData,
        val sessionPath: String,
        val fullscreenOnly: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_capture_fyuse_fragment_to_next_fragment

        override fun getArguments(): Bundle {
                val result = Bundle()
                // The choice is made on the declared class, not on the instance, so every tag
                // takes the same branch; Parcelable is tried first, so a type implementing both
                // interfaces is stored as a Parcelable.
                if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
                    result.putParcelable("tag", this.tag as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
                    result.putSerializable("tag", this.tag as Serializable)
                } else {
                    throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                result.putString("sessionPath", this.sessionPath)
                // Written even when false; CaptureFyuseTagFragmentArgs.fromBundle reads only tag
                // and sessionPath, so it ignores this extra key.
                result.putBoolean("fullscreenOnly", this.fullscreenOnly)
                return result
            }
    }

    companion object {
        fun actionToCarMode(): NavDirections = CarModeFlowDirections.actionToActionDialog()

        fun actionToSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

        /**
         * The default on fullscreenOnly lets callers pass just the tag and the path.
         */
        fun actionToNextFragment(
            tag: TagWithData,
            sessionPath: String,
            fullscreenOnly: Boolean = false
        ): NavDirections = ActionCaptureFyuseFragmentToNextFragment(tag, sessionPath,
                fullscreenOnly)

        fun actionToSelection(
            key: String,
            items: Array<String>? = null,
            current: String? = null
        ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

        fun actionToFullscreen(
            fullscreenOnly: Boolean = false,
            fyuseFullscreen: Boolean = false
        ): NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

        fun actionToStart(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

        fun actionToEnd(): NavDirections = CarModeFlowDirections.actionToCapture360()

        fun actionToPreview(): NavDirections = CarModeFlowDirections.actionToPreview()

        fun actionToResult(): NavDirections = CarModeFlowDirections.actionToImageManagement()
    }
}
