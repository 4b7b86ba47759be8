/*
 * Builds the NavDirections that move the video-capture screen to other destinations. A private
 * data class packs a TagWithData, a session path and a fullscreen flag into a Bundle. The
 * companion factories either return that class or pass their arguments to CarModeFlowDirections
 * actions.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

internal class CaptureVideoDirections private constructor() {
    private data class ActionCaptureVideoFragmentToNextFragment(
        val tag: TagWithData, val sessionPath: String,
        val fullscreenOnly: Boolean = false
    ) : NavDirections {
        override fun getActionId() = R.id.action_capture_video_fragment_to_next_fragment

        /**
         * The branch depends on the declared type TagWithData, not on the runtime object, so every
         * call takes the same path. Parcelable is checked before Serializable. If TagWithData
         * implements neither, every call throws, and navigating with this action fails there.
         */
        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle = Bundle().apply {
            // The tag is stored as Parcelable or Serializable, whichever TagWithData implements
            if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
                this.putParcelable("tag", this@ActionCaptureVideoFragmentToNextFragment.tag as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
                this.putSerializable("tag", this@ActionCaptureVideoFragmentToNextFragment.tag as Serializable)
            } else {
                throw UnsupportedOperationException(
                    TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum."
                )
            }
            this.putString(
                "sessionPath",
                this@ActionCaptureVideoFragmentToNextFragment.sessionPath
            )
            // fullscreenOnly is always written, so a default false is stored in the Bundle rather
            // than left absent.
            this.putBoolean(
                "fullscreenOnly", this@ActionCaptureVideoFragmentToNextFragment.fullscreenOnly
            )
        }

    }

    companion object {
        /**
         * Wraps its arguments unchanged, for example toNextFragment(tag, "path") gives
         * fullscreenOnly = false.
         */
        fun toNextFragment(
            tag: TagWithData,
            sessionPath: String,
            fullscreenOnly: Boolean = false
        ): NavDirections = ActionCaptureVideoFragmentToNextFragment(tag, sessionPath, fullscreenOnly)

        /**
         * A null items or current is passed through as is.
         */
        fun chooseItem(key: String, items: Array<String>? = null, current: String? = null): NavDirections =
            CarModeFlowDirections.actionToSelectionDialog(
                key, items, current
            )

        /**
         * Both flags go to actionToPreview in the same order.
         */
        fun toggleFullscreen(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false): NavDirections =
            CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)


        fun openCaptureVideo(): NavDirections = CarModeFlowDirections.actionToActionDialog()

        /**
         * The source value is forwarded unchanged to actionRotateScreen.
         */
        fun openCaptureVideoFromSource(source: Int): NavDirections =
            CarModeFlowDirections.actionRotateScreen(source)

        /**
         * This factory and the ones below take no arguments, and each returns the single
         * CarModeFlowDirections action it calls.
         */
        fun startRecording(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

        fun openPreview(): NavDirections = CarModeFlowDirections.actionToCapture360()

        fun openReview(): NavDirections = CarModeFlowDirections.actionToImageManagement()

        fun openSettings(): NavDirections = CarModeFlowDirections.actionToMissingPermission()

    }
}
