/*
 * Builds the navigation actions that leave the image management screen, each as a NavDirections
 * value that pairs a fixed action id from R with a Bundle of arguments. Callers use only the
 * companion factories. Private data classes hold the argument values and turn them into a Bundle
 * when the navigation library calls getArguments. Actions without arguments use
 * ActionOnlyNavDirections, and several factories return a CarModeFlowDirections helper's result
 * instead of building their own object. A TagWithData argument is written as a Parcelable or a
 * Serializable, depending on which interface its class implements; this is checked by reflection
 * on each getArguments call.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable
import java.util.Arrays

/**
 * The private constructor makes the companion object the only entry point, so no instance of the
 * outer class is ever created.
 */
class ImageManagementFragmentDirections private constructor() {
  /**
   * Requires a tag and a session path. As a data class, its equals and hashCode are derived from
   * all three fields, so two requests built from equal values compare equal.
   */
  private data class PreviewTagDirections(
    val tag: TagWithData,
    val sessionPath: String,
    val fullscreenOnly: Boolean = false
  ) : NavDirections {
    /**
     * The navigation controller resolves this id from the current destination, so these directions
     * only work while the image management destination is current.
     */
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_preview_tag_fragment

      /**
       * Each cast below runs only after the matching isAssignableFrom check has passed, so the
       * compiler warning about casts that can never succeed is silenced.
       */
      @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        // Class.isAssignableFrom tests whether TagWithData's class implements Parcelable. The
        // answer is fixed for the class, so every call takes the same branch. If the class
        // implements both interfaces, Parcelable wins because it is tested first.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          // Reached only when TagWithData implements neither interface. The exception surfaces
          // when the Bundle is built at navigation time, not when the directions object is
          // created.
          throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        // The destination reads its arguments by these exact key strings, so renaming a key on one
        // side only leaves the receiver unable to find the value.
        result.putString("sessionPath", this.sessionPath)
        result.putBoolean("fullscreenOnly", this.fullscreenOnly)
        return result
      }

    /**
     * Replaces the generated data class text so that logs show the action name instead of the
     * private class name.
     */
    override fun toString(): String =
        "ActionImageManagementFragmentToPreviewTagFragment(tag=$tag, sessionPath=$sessionPath, fullscreenOnly=$fullscreenOnly)"
  }

  /**
   * Unlike the preview directions, the tag may be null here, while the session path is still
   * required and has no default.
   */
  private data class PlaceTagDirections(
    val tag: TagWithData?,
    val sessionPath: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_place_tag_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // The nullable cast lets a null tag pass through, and Bundle then stores a null entry
          // under "tag" rather than leaving the key out.
          result.putParcelable("tag", this.tag as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable?)
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("sessionPath", this.sessionPath)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToPlaceTagFragment(tag=$tag, sessionPath=$sessionPath)"
  }

  /**
   * Both fields have defaults, so the factory can be called with no arguments: photo is then null
   * and openForEdit is false.
   */
  private data class CaptureAdditionalPhotoDirections(
    val photo: TagWithData? = null,
    val openForEdit: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_capture_additional_photo_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        // There is no else branch here. If TagWithData implemented neither interface, the "photo"
        // key would simply be absent and no exception would be thrown, unlike the variants that
        // require a tag.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("photo", this.photo as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("photo", this.photo as Serializable?)
        }
        result.putBoolean("openForEdit", this.openForEdit)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToCaptureAdditionalPhotoFragment(photo=$photo, openForEdit=$openForEdit)"
  }

  /**
   * Writes the same keys and value types as PreviewTagDirections; the two Bundles differ only in
   * the action id they travel with.
   */
  private data class PreviewDamageTagDirections(
    val tag: TagWithData,
    val sessionPath: String,
    val fullscreenOnly: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_preview_damage_tag_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("sessionPath", this.sessionPath)
        result.putBoolean("fullscreenOnly", this.fullscreenOnly)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToPreviewDamageTagFragment(tag=$tag, sessionPath=$sessionPath, fullscreenOnly=$fullscreenOnly)"
  }

  /**
   * choices takes any Serializable and defaults to null. It is written to the Bundle separately
   * from the tag check.
   */
  private data class SelectDamageTagTypeDirections(
    val tag: TagWithData,
    val choices: Serializable? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_select_damage_tag_type_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        // Both checks compare fixed JDK types. Parcelable is not a supertype of Serializable, so
        // the first test is false and the second is true. As a result, choices always goes in
        // through putSerializable, null included.
        if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
          result.putParcelable("choices", this.choices as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
          // No cast is needed because choices is already typed as a nullable Serializable.
          result.putSerializable("choices", this.choices)
        }
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToSelectDamageTagTypeFragment(tag=$tag, choices=$choices)"
  }

  /**
   * Adds an audioPhoto flag to the tag and session path that the other capture action sends.
   */
  private data class CapturePhotoDamageTagDirections(
    val tag: TagWithData,
    val sessionPath: String,
    val audioPhoto: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_capture_photo_damage_tag_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("sessionPath", this.sessionPath)
        // audioPhoto defaults to false both here and in the factory. Callers that omit it still
        // send an explicit false entry in the Bundle.
        result.putBoolean("audioPhoto", this.audioPhoto)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToCapturePhotoDamageTagFragment(tag=$tag, sessionPath=$sessionPath, audioPhoto=$audioPhoto)"
  }

  /**
   * Sends only the tag and the session path; no boolean flag travels with this action.
   */
  private data class CaptureFyuseDamageTagDirections(
    val tag: TagWithData,
    val sessionPath: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_capture_fyuse_damage_tag_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("sessionPath", this.sessionPath)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToCaptureFyuseDamageTagFragment(tag=$tag, sessionPath=$sessionPath)"
  }

  /**
   * Uses the same keys as CaptureAdditionalPhotoDirections, but photo is non-null here. A
   * TagWithData that implements neither interface throws instead of being left out.
   */
  private data class PreviewAdditionalPhotoDirections(
    val photo: TagWithData,
    val openForEdit: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_preview_additional_photo_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("photo", this.photo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("photo", this.photo as Serializable)
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putBoolean("openForEdit", this.openForEdit)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToPreviewAdditionalPhotoFragment(photo=$photo, openForEdit=$openForEdit)"
  }

  /**
   * tag has a default but comes before the required sessionPath. A call that omits tag must
   * therefore pass sessionPath by name, for example toPlaceInterior(sessionPath = path).
   */
  private data class PlaceInteriorTagDirections(
    val tag: TagWithData? = null,
    val sessionPath: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_place_interior_tag_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        // As in CaptureAdditionalPhotoDirections, there is no else branch, so an unsupported
        // TagWithData leaves "tag" out of the Bundle instead of throwing.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable?)
        }
        result.putString("sessionPath", this.sessionPath)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToPlaceInteriorTagFragment(tag=$tag, sessionPath=$sessionPath)"
  }

  /**
   * Carries the same three arguments with the same defaults as the other preview-tag directions;
   * only the action id sets it apart.
   */
  private data class PreviewInteriorTagDirections(
    val tag: TagWithData,
    val sessionPath: String,
    val fullscreenOnly: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_preview_interior_tag_fragment

          @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putParcelable("tag", this.tag as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          result.putSerializable("tag", this.tag as Serializable)
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("sessionPath", this.sessionPath)
        result.putBoolean("fullscreenOnly", this.fullscreenOnly)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToPreviewInteriorTagFragment(tag=$tag, sessionPath=$sessionPath, fullscreenOnly=$fullscreenOnly)"
  }

  /**
   * Sends a single plain string, so no reflection check or cast is needed and building the Bundle
   * cannot throw.
   */
  private data class EditInfoDirections(
    val type: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_edit_info_fragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("type", this.type)
        return result
      }

    override fun toString(): String = "ActionImageManagementFragmentToEditInfoFragment(type=$type)"
  }

  /**
   * Both flags are always written, even at their default false, so the destination gets explicit
   * values for each.
   */
  private data class PreviewDirections(
    val fullscreenOnly: Boolean = false,
    val fyuseFullscreen: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_preview_fragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putBoolean("fullscreenOnly", this.fullscreenOnly)
        result.putBoolean("fyuseFullscreen", this.fyuseFullscreen)
        return result
      }

    override fun toString(): String =
        "ActionImageManagementFragmentToPreviewFragment(fullscreenOnly=$fullscreenOnly, fyuseFullscreen=$fyuseFullscreen)"
  }

  /**
   * postCapture defaults to true, the only boolean argument in this file with that default. Data
   * class equality compares the failures array by reference, so two instances holding arrays with
   * equal contents are not equal.
   */
  private data class PreviewQualityFailedDirections(
    val failures: Array<String>? = null,
    val postCapture: Boolean = true,
    val resultFile: String? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_image_management_fragment_to_preview_quality_failed_fragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        // A null failures array is stored as a null entry under "failures" rather than being left
        // out.
        result.putStringArray("failures", this.failures)
        result.putBoolean("postCapture", this.postCapture)
        result.putString("resultFile", this.resultFile)
        return result
      }

    /**
     * Arrays.toString prints the contents, such as [a, b] for a two-element array. Plain
     * interpolation of the array would print only its type and identity hash.
     */
    override fun toString(): String =
        "ActionImageManagementFragmentToPreviewQualityFailedFragment(failures=${Arrays.toString(failures)}, postCapture=$postCapture, resultFile=$resultFile)"
  }

  /**
   * Every factory returns the NavDirections interface, so callers never see the private classes.
   * The default values here mirror the data class defaults one for one.
   */
  companion object {
    /**
     * ActionOnlyNavDirections carries only the action id, so the destination receives no arguments
     * from this call.
     */
    public fun toCapture360Fragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_image_management_fragment_to_capture_360_fragment)

    /**
     * Builds nothing locally: both the action and its arguments come from
     * CarModeFlowDirections.actionRotateScreen, which receives source unchanged.
     */
    public fun fromSource(source: Int): NavDirections = CarModeFlowDirections.actionRotateScreen(source)

    /**
     * choices is left null unless given. Passing a non-Serializable value is ruled out by the
     * parameter type at compile time.
     */
    public fun toSelectDamageTagType(tag: TagWithData, choices: Serializable? = null): NavDirections
        = SelectDamageTagTypeDirections(tag, choices)

    public fun toCaptureFyuseDamageTag(tag: TagWithData, sessionPath: String): NavDirections =
        CaptureFyuseDamageTagDirections(tag, sessionPath)

    public fun toCapturePhotoDamageTag(
      tag: TagWithData,
      sessionPath: String,
      audioPhoto: Boolean = false
    ): NavDirections = CapturePhotoDamageTagDirections(tag, sessionPath, audioPhoto)

    public fun toCaptureAdditionalPhoto(
      photo: TagWithData? = null,
      openForEdit: Boolean = false
    ): NavDirections = CaptureAdditionalPhotoDirections(photo, openForEdit)

    public fun toEditInfo(type: String): NavDirections = EditInfoDirections(type)

    /**
     * Passes key, items and current unchanged to a CarModeFlowDirections helper. That helper
     * decides the action id and how the values are stored.
     */
    public fun toSelectOption(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

    /**
     * Both flags default to false; for example, toPreview(fullscreenOnly = true) sends
     * fullscreenOnly true and fyuseFullscreen false.
     */
    public fun toPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = PreviewDirections(fullscreenOnly, fyuseFullscreen)

    /**
     * Omitting every argument sends a null failures array, postCapture true and a null resultFile.
     */
    public fun toPreviewQualityFailed(
      failures: Array<String>? = null,
      postCapture: Boolean = true,
      resultFile: String? = null
    ): NavDirections = PreviewQualityFailedDirections(failures, postCapture, resultFile)

    public fun toCaptureInterior(): NavDirections =
        ActionOnlyNavDirections(R.id.action_image_management_fragment_to_capture_interior_fragment)

    /**
     * The tag default sits before a required parameter, so a positional call with one argument
     * fails to compile; name sessionPath when leaving tag out.
     */
    public fun toPlaceInterior(tag: TagWithData? = null, sessionPath: String): NavDirections =
        PlaceInteriorTagDirections(tag, sessionPath)

    public fun toPreviewDamageTag(
      tag: TagWithData,
      sessionPath: String,
      fullscreenOnly: Boolean = false
    ): NavDirections = PreviewDamageTagDirections(tag, sessionPath, fullscreenOnly)

    public fun toPreviewAdditionalPhoto(photo: TagWithData, openForEdit: Boolean = false):
        NavDirections = PreviewAdditionalPhotoDirections(photo, openForEdit)

    /**
     * Forwards both flags unchanged to CarModeFlowDirections.actionToPreview rather than to this
     * file's own PreviewDirections, so the action id used is whatever that helper supplies.
     */
    public fun toFyuseCaptureOptions(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean =
        false): NavDirections = CarModeFlowDirections.actionToPreview(fullscreenOnly,
        fyuseFullscreen)

    public fun toCaptureStaticImage(): NavDirections =
        ActionOnlyNavDirections(R.id.action_image_management_fragment_to_capture_static_image_fragment)

    /**
     * tag has no default here, unlike toPlaceInterior, so callers must pass it explicitly even
     * when it is null.
     */
    public fun toPlaceTag(tag: TagWithData?, sessionPath: String): NavDirections =
        PlaceTagDirections(tag, sessionPath)

    public fun toPreviewInteriorTag(
      tag: TagWithData,
      sessionPath: String,
      fullscreenOnly: Boolean = false
    ): NavDirections = PreviewInteriorTagDirections(tag, sessionPath, fullscreenOnly)

    public fun toPreview360(): NavDirections =
        ActionOnlyNavDirections(R.id.action_image_management_fragment_to_preview_360_fragment)

    public fun toPreviewTag(
      tag: TagWithData,
      sessionPath: String,
      fullscreenOnly: Boolean = false
    ): NavDirections = PreviewTagDirections(tag, sessionPath, fullscreenOnly)

    public fun toPreviewInterior(): NavDirections =
        ActionOnlyNavDirections(R.id.action_image_management_fragment_to_preview_interior_fragment)

    public fun toPreviewStaticImages(): NavDirections =
        ActionOnlyNavDirections(R.id.action_image_management_fragment_to_preview_static_images_fragment)

    /**
     * This factory and the four below delegate to argument-free CarModeFlowDirections helpers. The
     * destination each resulting action targets is set by that helper, not by anything in this
     * file.
     */
    public fun toFyuseEntry(): NavDirections = CarModeFlowDirections.actionToActionDialog()

    public fun toFyuseList(): NavDirections = CarModeFlowDirections.actionToAlertDialog()

    public fun toFyuseCapture(): NavDirections = CarModeFlowDirections.actionToCapture360()

    public fun toFyuseView(): NavDirections = CarModeFlowDirections.actionToImageManagement()

    public fun toFyuseReview(): NavDirections = CarModeFlowDirections.actionToMissingPermission()
  }
}
