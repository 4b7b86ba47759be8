/*
 * Builds the navigation directions used to leave the tag preview screen. Callers use only the
 * companion factories: four of them create private data-class actions with a fixed action ID, and
 * the rest forward their arguments to CarModeFlowDirections. Each action's getArguments builds a
 * fresh Bundle and stores a required object as Parcelable when its declared type implements
 * Parcelable, otherwise as Serializable, and throws when it implements neither. Optional fields
 * are written without that throw, and data-class equality makes actions with the same arguments
 * compare equal.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.DamageLocation
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.DamageLocationMap
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

class TagNavDirections private constructor() {
    /**
     * Carries the tag and an optional choices value, which may be null.
     */
    private data class SelectTagTypeAction(
        val tag: TagWithData,
        val choices: Serializable? = null,
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_select_tag_type_fragment

        override fun getArguments(): Bundle {
                val result = Bundle()
                // The check tests the declared class TagWithData, not the runtime object, so every
                // call takes the same branch, and the cast below relies on that branch.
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

                // Serializable is an interface that does not extend Parcelable, so this first
                // check is always false and the next one always true. As a result, choices is
                // always stored with putSerializable, a null value included, and there is no
                // exception path for it.
                if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
                    result.putParcelable("choices", this.choices as Parcelable?)
                } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
                    result.putSerializable("choices", this.choices as Serializable?)
                }

                return result
            }

        override fun toString(): String =
            "ActionPreviewTagFragmentToSelectTagTypeFragment(tag=$tag, choices=$choices)"
    }

    /**
     * Like CaptureFyuseTagAction, this action carries the tag and the session path. It also adds
     * audioPhoto, which defaults to false and is always written to the Bundle.
     */
    private data class CapturePhotoTagAction(
        val tag: TagWithData,
        val sessionPath: String,
        val audioPhoto: Boolean = false,
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_capture_photo_tag_fragment

        override fun getArguments(): Bundle {
                val result = Bundle()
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
                // sessionPath is non-null here, so the destination always receives a string under
                // this key.
                result.putString("sessionPath", this.sessionPath)
                result.putBoolean("audioPhoto", this.audioPhoto)
                return result
            }

        override fun toString(): String =
            "ActionPreviewTagFragmentToCapturePhotoTagFragment(tag=$tag, sessionPath=$sessionPath, audioPhoto=$audioPhoto)"
    }

    private data class CaptureFyuseTagAction(
        val tag: TagWithData,
        val sessionPath: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_capture_fyuse_tag_fragment

        override fun getArguments(): Bundle {
                val result = Bundle()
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
                result.putString("sessionPath", this.sessionPath)
                return result
            }

        override fun toString(): String =
            "ActionPreviewTagFragmentToCaptureFyuseTagFragment(tag=$tag, sessionPath=$sessionPath)"
    }

    /**
     * This is the only action here whose required object is a DamageLocationMap rather than a tag.
     * key is written first and is never null.
     */
    private data class DamageTagSelectionAction(
        val key: String,
        val map: DamageLocationMap,
        val choice: DamageLocation? = null
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_preview_tag_fragment_to_damage_tag_selection_dialog_fragment

        override fun getArguments(): Bundle {
                val result = Bundle()
                result.putString("key", this.key)
                // map is required: if DamageLocationMap implements neither interface, getArguments
                // throws and no Bundle is returned.
                if (Parcelable::class.java.isAssignableFrom(DamageLocationMap::class.java)) {
                    result.putParcelable("map", this.map as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(DamageLocationMap::class.java)) {
                    result.putSerializable("map", this.map as Serializable)
                } else {
                    throw UnsupportedOperationException(
                        DamageLocationMap::class.java.name +
                                " must implement Parcelable or Serializable or must" +
                                " be an Enum."
                    )
                }

                // choice is optional, so there is no else branch. If DamageLocation implements
                // neither interface, nothing is thrown and the Bundle has no choice key at all.
                // Otherwise a null choice is still stored, under the key, as a null value.
                if (Parcelable::class.java.isAssignableFrom(DamageLocation::class.java)) {
                    result.putParcelable("choice", this.choice as Parcelable?)
                } else if (Serializable::class.java.isAssignableFrom(DamageLocation::class.java)) {
                    result.putSerializable("choice", this.choice as Serializable?)
                }

                return result
            }

        override fun toString(): String =
            "ActionPreviewTagFragmentToDamageTagSelectionDialogFragment(key=$key, map=$map, choice=$choice)"
    }

    companion object {
        /**
         * This factory and the other delegating factories below match those in
         * CaptureAudioDirections and only forward to CarModeFlowDirections.
         */
        fun defaultDirections(): NavDirections {
            return CarModeFlowDirections.actionToActionDialog()
        }

        fun directionsForSource(source: Int): NavDirections {
            return CarModeFlowDirections.actionRotateScreen(source)
        }

        /**
         * Internal, unlike the other factories, so only code in the same module can build this
         * action. choice defaults to null.
         */
        internal fun toDamageTagSelection(
            key: String,
            map: DamageLocationMap,
            choice: DamageLocation? = null
        ): NavDirections {
            return DamageTagSelectionAction(key, map, choice)
        }

        fun toSelectionDialog(
            key: String,
            items: Array<String>? = null,
            current: String? = null
        ): NavDirections {
            return CarModeFlowDirections.actionToSelectionDialog(key, items, current)
        }

        /**
         * choices accepts any Serializable value and defaults to null. A null choices is still
         * written under the choices key by getArguments.
         */
        fun toSelectTagType(
            tag: TagWithData,
            choices: Serializable? = null
        ): NavDirections {
            return SelectTagTypeAction(tag, choices)
        }

        fun toCaptureFyuseTag(tag: TagWithData, sessionPath: String): NavDirections {
            return CaptureFyuseTagAction(tag, sessionPath)
        }

        /**
         * audioPhoto defaults to false, which matches the default declared by
         * CapturePhotoTagAction.
         */
        fun toCapturePhotoTag(
            tag: TagWithData,
            sessionPath: String,
            audioPhoto: Boolean = false
        ): NavDirections {
            return CapturePhotoTagAction(tag, sessionPath, audioPhoto)
        }

        fun toFullscreenOptions(
            fullscreenOnly: Boolean = false,
            fyuseFullscreen: Boolean = false
        ): NavDirections {
            return CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)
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
