/*
 * Carries the two navigation arguments for the photo tag picker, a TagWithData and a session path,
 * and converts them to and from a Bundle under the keys "tag" and "sessionPath". toBundle picks
 * Parcelable or Serializable storage by inspecting the TagWithData class, and fromBundle reads the
 * value back with this class's loader, so a bundle written by toBundle round-trips. Both arguments
 * are required: fromBundle throws IllegalArgumentException when either key is absent or holds
 * null.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

data class PickPhotoTagFragmentArgs(
  val tag: TagWithData,
  val sessionPath: String
) : NavArgs {
  fun toBundle(): Bundle {
    val __outBundle = Bundle()
    // Parcelable is tested first, so a type implementing both interfaces is stored as Parcelable;
    // the test is on the declared class, not on the runtime instance.
    if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
      __outBundle.putParcelable("tag", this.tag as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
      __outBundle.putSerializable("tag", this.tag as Serializable)
    } else {
      throw UnsupportedOperationException(TagWithData::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    __outBundle.putString("sessionPath", this.sessionPath)
    return __outBundle
  }

  companion object {

    @JvmStatic
    fun fromBundle(__inBundle: Bundle): PickPhotoTagFragmentArgs {
      // Sets the loader the Bundle uses to recreate the stored TagWithData object when it is read
      // back.
      __inBundle.classLoader = PickPhotoTagFragmentArgs::class.java.classLoader
      val __tag : TagWithData?
      if (__inBundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // Bundle.get returns whichever form was stored, so this one cast serves both the
          // Parcelable and the Serializable path.
          __tag = __inBundle.get("tag") as TagWithData?
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__tag == null) {
          throw IllegalArgumentException("Argument \"tag\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"tag\" is missing and does not have an android:defaultValue")
      }
      val __sessionPath : String?
      if (__inBundle.containsKey("sessionPath")) {
        __sessionPath = __inBundle.getString("sessionPath")
        if (__sessionPath == null) {
          throw IllegalArgumentException("Argument \"sessionPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"sessionPath\" is missing and does not have an android:defaultValue")
      }
      return PickPhotoTagFragmentArgs(__tag, __sessionPath)
    }
  }
}
