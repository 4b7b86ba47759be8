/*
 * Builds the navigation actions that lead away from the tag-preview screen, each as a
 * NavDirections object pairing a fixed action ID with a Bundle of arguments. Callers go only
 * through the companion's factory functions, which either wrap their arguments in one of the
 * private data classes or return the result of a CarModeFlowDirections call. Every private action
 * builds its Bundle when getArguments() is called, storing the tag as Parcelable or Serializable
 * depending on what TagWithData implements.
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
 * The private constructor means this class is never instantiated; only its companion object is
 * used.
 */
class TagEditDirections private constructor() {
  /**
   * Only this action takes a nullable tag, so a null tag reaches the Bundle as a null value under
   * the "tag" key.
   */
  private data class PlaceTagAction(
    public val tag: TagWithData? = null,
    public val sessionPath: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_place_tag_fragment

    @Suppress(
        "CAST_NEVER_SUCCEEDS",
        "UNCHECKED_CAST"
    )
    /**
     * Unlike the other actions there is no throwing else branch: if TagWithData implemented
     * neither interface, the "tag" key would be left out and only "sessionPath" written.
     */
    public override fun getArguments(): Bundle {
        val result = Bundle()
        // The check is on the class, not the instance, so the same branch is taken on every call;
        // Parcelable wins if TagWithData implements both.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable?)
        }
        result.putString("sessionPath", this.sessionPath)
        return result
      }

    /**
     * The text names the action rather than the class, so log output differs from the class name.
     */
    override fun toString(): String =
        "ActionPreviewTagFragmentToPlaceTagFragment(tag=" + tag + ", sessionPath=" + sessionPath + ")"
  }

  /**
   * Carries the tag plus an optional Serializable of choices; it writes no session path.
   */
  private data class SelectTagTypeAction(
    public val tag: TagWithData,
    public val choices: Serializable? = null
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_select_tag_type_fragment

    @Suppress(
        "CAST_NEVER_SUCCEEDS",
        "UNCHECKED_CAST"
    )
    public override fun getArguments(): Bundle {
        val result = Bundle()
        // A TagWithData that is neither Parcelable nor Serializable makes getArguments() throw
        // UnsupportedOperationException; it is not thrown when the action is created.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // Serializable is not a subtype of Parcelable, so this test is false and the next one
        // true; choices is therefore stored with putSerializable, including a null value.
        if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
          result.putParcelable("choices", this.choices as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
          result.putSerializable("choices", this.choices)
        }
        return result
      }

    override fun toString(): String =
        "ActionPreviewTagFragmentToSelectTagTypeFragment(tag=" + tag + ", choices=" + choices + ")"
  }

  /**
   * Shares its keys with CaptureAudioPhotoTagAction and differs in action ID and in the audioPhoto
   * default, which is false here.
   */
  private data class CapturePhotoTagAction(
    public val tag: TagWithData,
    public val sessionPath: String,
    public val audioPhoto: Boolean = false
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_capture_photo_tag_fragment

    @Suppress(
        "CAST_NEVER_SUCCEEDS",
        "UNCHECKED_CAST"
    )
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
        // audioPhoto is written on every call, so the destination receives an explicit false
        // rather than a missing key; for example toCapturePhotoTag(tag, "p") yields tag,
        // sessionPath "p" and audioPhoto false.
        result.putBoolean("audioPhoto", this.audioPhoto)
        return result
      }

    override fun toString(): String =
        "ActionPreviewTagFragmentToCapturePhotoTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ", audioPhoto=" + audioPhoto + ")"
  }

  /**
   * Defaults audioPhoto to true, but a caller-supplied false is passed through unchanged and does
   * not alter the action ID.
   */
  private data class CaptureAudioPhotoTagAction(
    public val tag: TagWithData,
    public val sessionPath: String,
    public val audioPhoto: Boolean = true
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_capture_audio_photo_tag_fragment

    @Suppress(
        "CAST_NEVER_SUCCEEDS",
        "UNCHECKED_CAST"
    )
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

    override fun toString(): String =
        "ActionPreviewTagFragmentToCaptureAudioPhotoTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ", audioPhoto=" + audioPhoto + ")"
  }

  /**
   * Writes only "tag" and "sessionPath"; the video action has no audioPhoto flag.
   */
  private data class CaptureVideoTagAction(
    public val tag: TagWithData,
    public val sessionPath: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_capture_video_tag_fragment

    @Suppress(
        "CAST_NEVER_SUCCEEDS",
        "UNCHECKED_CAST"
    )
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

    override fun toString(): String =
        "ActionPreviewTagFragmentToCaptureVideoTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ")"
  }

  /**
   * Same arguments and serialization rules as the video action, routed through a different action
   * ID.
   */
  private data class CaptureFyuseTagAction(
    public val tag: TagWithData,
    public val sessionPath: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_capture_fyuse_tag_fragment

    @Suppress(
        "CAST_NEVER_SUCCEEDS",
        "UNCHECKED_CAST"
    )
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

    override fun toString(): String =
        "ActionPreviewTagFragmentToCaptureFyuseTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ")"
  }

  /**
   * Same two arguments as the video and fyuse actions, under its own action ID.
   */
  private data class PickPhotoTagAction(
    public val tag: TagWithData,
    public val sessionPath: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_pick_photo_tag_fragment

    @Suppress(
        "CAST_NEVER_SUCCEEDS",
        "UNCHECKED_CAST"
    )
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

    override fun toString(): String =
        "ActionPreviewTagFragmentToPickPhotoTagFragment(tag=" + tag + ", sessionPath=" +
            sessionPath + ")"
  }

  /**
   * Each factory returns the NavDirections interface, so callers never see the private data
   * classes; their data-class equality still compares all constructor properties.
   */
  public companion object {
    /**
     * Takes no arguments and returns whatever CarModeFlowDirections builds.
     */
    public fun openCarModeHome(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    /**
     * source is handed on unchanged to CarModeFlowDirections.
     */
    public fun openCarModeFromSource(source: Int): NavDirections =
        CarModeFlowDirections.actionRotateScreen(source)

    /**
     * Leaving choices out stores a null "choices" entry.
     */
    public fun toSelectTagType(tag: TagWithData, choices: Serializable? = null): NavDirections =
        SelectTagTypeAction(tag, choices)

    public fun toCaptureFyuseTag(tag: TagWithData, sessionPath: String): NavDirections =
        CaptureFyuseTagAction(tag, sessionPath)

    /**
     * The default of true matches CaptureAudioPhotoTagAction's own default.
     */
    public fun toCaptureAudioPhotoTag(
      tag: TagWithData,
      sessionPath: String,
      audioPhoto: Boolean = true
    ): NavDirections = CaptureAudioPhotoTagAction(tag, sessionPath, audioPhoto)

    /**
     * The three values are handed on unchanged to CarModeFlowDirections; choices and selected
     * default to null.
     */
    public fun toSingleChoice(
      key: String,
      choices: Array<String>? = null,
      selected: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, choices, selected)

    /**
     * Both flags default to false and are handed on in the same order.
     */
    public fun toCarModeOptions(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

    public fun openCarModeSettings(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun toCaptureVideoTag(tag: TagWithData, sessionPath: String): NavDirections =
        CaptureVideoTagAction(tag, sessionPath)

    /**
     * The default of false matches CapturePhotoTagAction's own default.
     */
    public fun toCapturePhotoTag(
      tag: TagWithData,
      sessionPath: String,
      audioPhoto: Boolean = false
    ): NavDirections = CapturePhotoTagAction(tag, sessionPath, audioPhoto)

    public fun openCarModeCamera(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun toPickPhotoTag(tag: TagWithData, sessionPath: String): NavDirections =
        PickPhotoTagAction(tag, sessionPath)

    public fun openCarModeGallery(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    /**
     * Because the defaulted tag comes before the required sessionPath, a caller leaving out tag
     * must name the argument, as in toPlaceTag(sessionPath = path).
     */
    public fun toPlaceTag(tag: TagWithData? = null, sessionPath: String): NavDirections =
        PlaceTagAction(tag, sessionPath)

    /**
     * Takes no arguments and returns whatever CarModeFlowDirections builds.
     */
    public fun openCarModeHelp(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
