/*
 * Converts the arguments of the additional photo preview screen to and from a Bundle. Unlike the
 * capture screen's arguments, photo is required and non-null, so failures throw here instead of
 * falling back to null. toBundle throws if TagWithData is neither Parcelable nor Serializable.
 * fromBundle rejects a missing key, an unsupported type and a null value, in that order.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

import java.io.Serializable

import kotlin.jvm.JvmStatic

data class PreviewAdditionalPhotoFragmentArgs(
    val photo: TagWithData,
    val openForEdit: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
            result.putParcelable("photo", this.photo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
            result.putSerializable("photo", this.photo as Serializable)
        } else {
            // This fails at write time, so a Bundle without a photo is never produced for this
            // screen.
            throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putBoolean("openForEdit", this.openForEdit)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PreviewAdditionalPhotoFragmentArgs {
            bundle.classLoader = PreviewAdditionalPhotoFragmentArgs::class.java.classLoader
            // The value is assigned only in the else branch, because every other branch throws.
            val openForEdit: Boolean
            return when {
                // The checks run in order. For example, a Bundle with a "photo" key holding null
                // passes the first two checks and fails the third with IllegalArgumentException.
                !bundle.containsKey("photo") -> throw IllegalArgumentException("Required argument \"photo\" is missing and does not have an android:defaultValue")
                !Parcelable::class.java.isAssignableFrom(TagWithData::class.java) && !Serializable::class.java.isAssignableFrom(TagWithData::class.java) -> throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                bundle.get("photo") == null -> throw IllegalArgumentException("Argument \"photo\" is marked as non-null but was passed a null value.")
                else -> {
                    // get is called a second time. The null check above ensures this cast to a
                    // non-null type succeeds.
                    val tagWithData = bundle.get("photo") as TagWithData

                    // A missing key gives false, which matches the constructor default.
                    openForEdit = if (bundle.containsKey("openForEdit")) {
                        bundle.getBoolean("openForEdit")
                    } else {
                        false
                    }

                    PreviewAdditionalPhotoFragmentArgs(tagWithData, openForEdit)
                }
            }
        }
    }
}
