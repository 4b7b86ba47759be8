/*
 * Builds the navigation directions used to leave the audio-capture screen. The private constructor
 * means the class is never instantiated, so callers only use the companion's factory functions,
 * and each returns a NavDirections that a NavController can navigate with. Only toCaptureAudioNext
 * builds its own action, which packs a tag, a session path and a flag into a Bundle. Every other
 * factory passes its arguments straight to CarModeFlowDirections.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

class CaptureAudioDirections private constructor() {
    /**
     * Kept private so callers see it only as NavDirections. As a data class, two instances with
     * equal tag, sessionPath and fullscreenOnly compare equal.
     */
    private data class CaptureAudioNextAction(
        val tag: TagWithData,
        val sessionPath: String,
        val fullscreenOnly: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_capture_audio_fragment_to_next_fragment

        override fun getArguments(): Bundle {
                val result = Bundle()
                // The check tests the declared class TagWithData, not the runtime object, so every
                // tag takes the same branch. Parcelable is tried first, then Serializable, and if
                // TagWithData implements neither the call throws before anything else is written.
                if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
                    result.putParcelable("tag", this.tag as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
                    result.putSerializable("tag", this.tag as Serializable)
                } else {
                    throw UnsupportedOperationException(
                        TagWithData::class.java.name +
                                " must implement Parcelable or Serializable or must" +
                                " be an Enum."
                    )
                }

                // These keys are the argument names the destination reads from the Bundle.
                // fullscreenOnly is written even when it is false, so that key is always present.
                result.putString("sessionPath", this.sessionPath)
                result.putBoolean("fullscreenOnly", this.fullscreenOnly)
                return result
            }

        override fun toString(): String =
            "ActionCaptureAudioFragmentToNextFragment(tag=$tag, sessionPath=$sessionPath, fullscreenOnly=$fullscreenOnly)"
    }

    companion object {
        fun defaultDirections(): NavDirections {
            return CarModeFlowDirections.actionToActionDialog()
        }

        fun toSelectionDialog(
            key: String,
            items: Array<String>? = null,
            current: String? = null
        ): NavDirections {
            return CarModeFlowDirections.actionToSelectionDialog(key, items, current)
        }

        /**
         * This is the only factory here that creates a local action rather than delegating.
         * fullscreenOnly defaults to false, the same default the action declares.
         */
        fun toCaptureAudioNext(
            tag: TagWithData,
            sessionPath: String,
            fullscreenOnly: Boolean = false,
        ): NavDirections {
            return CaptureAudioNextAction(tag, sessionPath, fullscreenOnly)
        }

        fun toFullscreenOptions(
            fullscreenOnly: Boolean = false,
            fyuseFullscreen: Boolean = false
        ): NavDirections {
            return CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)
        }

        fun directionsForSource(source: Int): NavDirections {
            return CarModeFlowDirections.actionRotateScreen(source)
        }

        fun secondDirections(): NavDirections {
            return CarModeFlowDirections.actionToAlertDialog()
        }

        fun thirdDirections(): NavDirections {
            return CarModeFlowDirections.actionToCapture360()
        }

        fun fourthDirections(): NavDirections {
            return CarModeFlowDirections.actionToImageManagement()
        }

        fun fifthDirections(): NavDirections {
            return CarModeFlowDirections.actionToMissingPermission()
        }
    }
}
