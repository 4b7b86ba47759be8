/*
 * Carries the two required arguments, a TagWithData and a session path, and converts them to and
 * from a Bundle. toBundle and fromBundle use the same keys, so fromBundle(args.toBundle()) gives
 * an equal object. Neither value has a default, so fromBundle rejects a bundle that lacks either
 * key or holds null under it.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

data class CaptureFyuseTagFragmentArgs(
    val tag: TagWithData,
    val sessionPath: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked before Serializable on the declared type, the same order the
        // directions classes use when they store the tag.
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

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CaptureFyuseTagFragmentArgs {
            // Set before any read so that a parcelled TagWithData is rebuilt with this class's
            // loader rather than the bundle's default one.
            bundle.classLoader = CaptureFyuseTagFragmentArgs::class.java.classLoader
            val __tag : TagWithData?
            if (bundle.containsKey("tag")) {
                if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
                        Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
                    // A plain get reads the value back whichever way it was stored; the cast
                    // throws ClassCastException if another type sits under this key.
                    __tag = bundle.get("tag") as TagWithData?
                } else {
                    throw UnsupportedOperationException(TagWithData::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but mapped to null, as after putParcelable("tag", null),
                // is rejected here with a different message than a missing key.
                if (__tag == null) {
                    throw IllegalArgumentException("Argument \"tag\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"tag\" is missing and does not have an android:defaultValue")
            }
            val __sessionPath : String?
            if (bundle.containsKey("sessionPath")) {
                // Bundle.getString returns null both for a stored null and for a non-String value
                // under this key, and both cases fail just below.
                __sessionPath = bundle.getString("sessionPath")
                if (__sessionPath == null) {
                    throw IllegalArgumentException("Argument \"sessionPath\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"sessionPath\" is missing and does not have an android:defaultValue")
            }
            return CaptureFyuseTagFragmentArgs(__tag, __sessionPath)
        }
    }
}
