/*
 * Builds the navigation directions used from the preview screen, with the same set of flow-wide
 * actions as the capture screen. Its own private action carries a tag, a session path and a
 * fullscreen flag, under keys that match CaptureFyuseTagFragmentArgs. The remaining companion
 * functions forward to CarModeFlowDirections and add no arguments of their own. The private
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

class PreviewFragmentDirections private constructor() {
    /**
     * Reached only through actionToPreviewTag; its fields are fixed at construction and read
     * whenever navigation asks for the arguments.
     */
    private data class ActionDestPreviewFragmentToPreviewTagFragment(
        val tag: TagWithData,
        val sessionPath: String,
        val fullscreenOnly: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_dest_preview_fragment_to_preview_tag_fragment

        override fun getArguments(): Bundle {
                val result = Bundle()
                // The check runs on the declared class each time the arguments are built; if
                // TagWithData were neither Parcelable nor Serializable, every navigation with this
                // action would throw.
                if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
                    result.putParcelable("tag", this.tag as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
                    result.putSerializable("tag", this.tag as Serializable)
                } else {
                    throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                result.putString("sessionPath", this.sessionPath)
                // Stored even at its default of false, so the receiving side always finds the key
                // whatever the caller chose.
                result.putBoolean("fullscreenOnly", this.fullscreenOnly)
                return result
            }
    }

    companion object {
        fun actionToCarMode(): NavDirections = CarModeFlowDirections.actionToActionDialog()

        fun actionToSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

        fun actionToPreviewTag(
            tag: TagWithData,
            sessionPath: String,
            fullscreenOnly: Boolean = false
        ): NavDirections = ActionDestPreviewFragmentToPreviewTagFragment(tag,
                sessionPath,
                fullscreenOnly)

        fun actionToSelection(
            key: String,
            items: Array<String>? = null,
            current: String? = null
        ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

        /**
         * These defaults match those of PreviewFragmentArgs, so leaving a flag out here means the
         * same as leaving it out there.
         */
        fun actionToFullscreen(
            fullscreenOnly: Boolean = false,
            fyuseFullscreen: Boolean = false
        ): NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

        fun actionToStart(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

        fun actionToEnd(): NavDirections = CarModeFlowDirections.actionToCapture360()

        /**
         * Unlike actionToFullscreen, this passes no flags and leaves whatever defaults
         * CarModeFlowDirections.actionToPreview applies.
         */
        fun actionToPreview(): NavDirections = CarModeFlowDirections.actionToPreview()

        fun actionToResult(): NavDirections = CarModeFlowDirections.actionToImageManagement()
    }
}
