/*
 * Converts the arguments of the additional photo capture screen to and from a Bundle under the
 * keys "photo" and "openForEdit". At runtime, reflection checks whether TagWithData implements
 * Parcelable or Serializable, and that result picks how photo is stored and read. Both arguments
 * are optional: a missing photo becomes null and a missing openForEdit becomes false.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

import java.io.Serializable

import kotlin.jvm.JvmStatic

data class CaptureAdditionalPhotoFragmentArgs(
    val photo: TagWithData? = null,
    val openForEdit: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // If TagWithData implements neither interface, photo is skipped without an error, and
        // fromBundle then returns a null photo.
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
            result.putParcelable("photo", this.photo as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
            result.putSerializable("photo", this.photo as Serializable?)
        }
        result.putBoolean("openForEdit", this.openForEdit)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CaptureAdditionalPhotoFragmentArgs {
            // The Bundle must use this class's loader to unmarshal TagWithData, which may not be
            // visible to the default loader.
            bundle.classLoader = CaptureAdditionalPhotoFragmentArgs::class.java.classLoader
            val photo: TagWithData?

            if (bundle.containsKey("photo")) {
                // This throws only when the key is present and TagWithData implements neither
                // interface.
                photo = if (!Parcelable::class.java.isAssignableFrom(TagWithData::class.java) && !Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
                    throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                } else {
                    // Because the cast is to a nullable type, a stored null entry yields a null
                    // photo rather than an exception.
                    bundle.get("photo") as TagWithData?
                }
            } else {
                photo = null
            }

            val openForEdit: Boolean = if (bundle.containsKey("openForEdit")) {
                bundle.getBoolean("openForEdit")
            } else {
                false
            }

            return CaptureAdditionalPhotoFragmentArgs(photo, openForEdit)
        }
    }
}
