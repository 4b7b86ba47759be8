/*
 * Builds navigation actions that leave the tag-type selection screen, each carrying a tag, a
 * session path and, for some, one boolean flag. The companion object is the only entry point. Its
 * to* functions either build private NavDirections objects, which pair a destination action id
 * with an argument Bundle, or forward to CarModeFlowDirections. Arguments are packed only when
 * getArguments is called, so a tag that cannot go into a Bundle fails at that moment rather than
 * when the action is built. Callers see only the NavDirections interface.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

@Suppress("UNCHECKED_CAST", "UPPER_BOUND_VIOLATED_BASED_ON_JAVA_ANNOTATIONS")
class SelectTagTypeFragmentDirections private constructor() {
  /**
   * Action to the fyuse tag capture destination; as a data class it compares equal to another
   * action holding an equal tag and session path.
   */
  private data class CaptureFyuseTagAction(
    public val tag: TagWithData,
    public val sessionPath: String,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_select_tag_type_fragment_to_capture_fyuse_tag_fragment

    @SuppressWarnings("CheckResult")
    public override fun getArguments(): Bundle {
        val result = Bundle()
        // The check is on the declared TagWithData class, not on the runtime object, so every call
        // takes the same branch. Parcelable is tested first, so a type implementing both
        // interfaces is always stored with putParcelable.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          // Reached only if TagWithData implements neither interface; the exception comes out of
          // getArguments during navigation, not when the action is constructed.
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // The keys "tag" and "sessionPath" are the only link to the receiving screen; renaming one
        // here without changing the reader leaves that argument absent on the other side.
        result.putString("sessionPath", this.sessionPath)
        return result
      }

    /**
     * The text uses the navigation action's name rather than this class name, so logged actions
     * read as graph actions.
     */
    public override fun toString(): String =
        "ActionSelectTagTypeFragmentToCaptureFyuseTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ")"
  }

  /**
   * Same shape as the photo action below, but audioPhoto defaults to true:
   * toCaptureAudioPhotoTag(tag, path) puts audioPhoto=true into the Bundle, while
   * toCapturePhotoTag(tag, path) puts false.
   */
  private data class CaptureAudioPhotoTagAction(
    public val tag: TagWithData,
    public val sessionPath: String,
    public val audioPhoto: Boolean = true,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_select_tag_type_fragment_to_capture_audio_photo_tag_fragment

    @SuppressWarnings("CheckResult")
    public override fun getArguments(): Bundle {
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
        // Always written, so the receiver gets an explicit value even when the caller relied on
        // the default.
        result.putBoolean("audioPhoto", this.audioPhoto)
        return result
      }

    public override fun toString(): String =
        "ActionSelectTagTypeFragmentToCaptureAudioPhotoTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ", audioPhoto=" + audioPhoto + ")"
  }

  /**
   * Carries only tag and session path; its Bundle gets no flag.
   */
  private data class CaptureVideoTagAction(
    public val tag: TagWithData,
    public val sessionPath: String,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_select_tag_type_fragment_to_capture_video_tag_fragment

    @SuppressWarnings("CheckResult")
    public override fun getArguments(): Bundle {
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
        return result
      }

    public override fun toString(): String =
        "ActionSelectTagTypeFragmentToCaptureVideoTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ")"
  }

  /**
   * Differs from the audio-photo action only in its action id and in defaulting audioPhoto to
   * false; a caller may still pass true and reach this destination with audioPhoto=true in its
   * arguments.
   */
  private data class CapturePhotoTagAction(
    public val tag: TagWithData,
    public val sessionPath: String,
    public val audioPhoto: Boolean = false,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_select_tag_type_fragment_to_capture_photo_tag_fragment

    @SuppressWarnings("CheckResult")
    public override fun getArguments(): Bundle {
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
        result.putBoolean("audioPhoto", this.audioPhoto)
        return result
      }

    public override fun toString(): String =
        "ActionSelectTagTypeFragmentToCapturePhotoTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ", audioPhoto=" + audioPhoto + ")"
  }

  /**
   * Builds the same two-key Bundle as the fyuse and video actions, aimed at the pick-photo
   * destination.
   */
  private data class PickPhotoTagAction(
    public val tag: TagWithData,
    public val sessionPath: String,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_select_tag_type_fragment_to_pick_photo_tag_fragment

    @SuppressWarnings("CheckResult")
    public override fun getArguments(): Bundle {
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
        return result
      }

    public override fun toString(): String =
        "ActionSelectTagTypeFragmentToPickPhotoTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ")"
  }

  /**
   * fullscreenOnly defaults to false and is stored under its own key beside tag and sessionPath.
   */
  private data class PreviewTagAction(
    public val tag: TagWithData,
    public val sessionPath: String,
    public val fullscreenOnly: Boolean = false,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_select_tag_type_fragment_to_preview_tag_fragment

    @SuppressWarnings("CheckResult")
    public override fun getArguments(): Bundle {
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
        result.putBoolean("fullscreenOnly", this.fullscreenOnly)
        return result
      }

    public override fun toString(): String =
        "ActionSelectTagTypeFragmentToPreviewTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ", fullscreenOnly=" + fullscreenOnly + ")"
  }

  /**
   * The first six functions build the private actions above; the rest forward to
   * CarModeFlowDirections and pass through only the arguments they receive.
   */
  public companion object {
    public fun toCaptureFyuseTag(tag: TagWithData, sessionPath: String):
        NavDirections = CaptureFyuseTagAction(tag, sessionPath)

    /**
     * This default is the one that applies in practice, because the call always passes audioPhoto
     * explicitly; the data-class default only matters for direct construction inside this file.
     */
    public fun toCaptureAudioPhotoTag(
      tag: TagWithData,
      sessionPath: String,
      audioPhoto: Boolean = true,
    ): NavDirections = CaptureAudioPhotoTagAction(tag, sessionPath, audioPhoto)

    public fun toCaptureVideoTag(tag: TagWithData, sessionPath: String):
        NavDirections = CaptureVideoTagAction(tag, sessionPath)

    public fun toCapturePhotoTag(
      tag: TagWithData,
      sessionPath: String,
      audioPhoto: Boolean = false,
    ): NavDirections = CapturePhotoTagAction(tag, sessionPath, audioPhoto)

    public fun toPickPhotoTag(tag: TagWithData, sessionPath: String):
        NavDirections = PickPhotoTagAction(tag, sessionPath)

    public fun toPreviewTag(
      tag: TagWithData,
      sessionPath: String,
      fullscreenOnly: Boolean = false,
    ): NavDirections = PreviewTagAction(tag, sessionPath, fullscreenOnly)

    /**
     * Forwards source unchanged to CarModeFlowDirections.actionRotateScreen; the returned action,
     * its id and its Bundle come from that class.
     */
    public fun toSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    /**
     * Both flags default to false and are passed by position, so their order must match the
     * parameter order of actionToPreview.
     */
    public fun toCaptureOptions(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    public fun toSummary(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    /**
     * key is required, while items and current may be null and are handed on exactly as given.
     */
    public fun toChoice(
      key: String,
      items: Array<String>? = null,
      current: String? = null,
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * This function and the three after it take no arguments and return whatever the matching
     * CarModeFlowDirections function builds.
     */
    public fun toResult(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun toIntro(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun toFinish(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun toDefault(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
