/*
 * Holds the arguments of the photo tag capture screen and converts them to and from a Bundle under
 * the keys "tag", "sessionPath" and "audioPhoto". toBundle and fromBundle must agree on these
 * keys. tag and sessionPath are required. audioPhoto defaults to true both in the constructor and
 * when its key is absent from the Bundle.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

data class CapturePhotoTagFragmentArgs(
  val tag: TagWithData,
  val sessionPath: String,
  val audioPhoto: Boolean = true
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // The check tests the declared class TagWithData, not the runtime instance, so every call
    // takes the same branch. If TagWithData is both Parcelable and Serializable, Parcelable wins.
    if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
      result.putParcelable("tag", this.tag as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
      result.putSerializable("tag", this.tag as Serializable)
    } else {
      // If TagWithData is neither Parcelable nor Serializable, every call to toBundle throws.
      throw UnsupportedOperationException(TagWithData::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    result.putString("sessionPath", this.sessionPath)
    result.putBoolean("audioPhoto", this.audioPhoto)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CapturePhotoTagFragmentArgs {
      // Without the class's own loader, the Bundle may be unable to find the TagWithData class
      // when it unparcels the value.
      bundle.setClassLoader(CapturePhotoTagFragmentArgs::class.java.classLoader)
      val tag : TagWithData?
      if (bundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // get returns whatever is stored under "tag". A value of a different type fails this
          // cast with ClassCastException.
          tag = bundle.get("tag") as TagWithData?
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null is rejected, just like a missing key.
        if (tag == null) {
          throw IllegalArgumentException("Argument \"tag\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"tag\" is missing and does not have an android:defaultValue")
      }
      val sessionPath : String?
      if (bundle.containsKey("sessionPath")) {
        sessionPath = bundle.getString("sessionPath")
        if (sessionPath == null) {
          throw IllegalArgumentException("Argument \"sessionPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"sessionPath\" is missing and does not have an android:defaultValue")
      }
      // The default matches the constructor. For example, a Bundle with only tag and sessionPath
      // yields audioPhoto = true.
      var audioPhoto : Boolean = true
      if (bundle.containsKey("audioPhoto"))
        audioPhoto = bundle.getBoolean("audioPhoto")

      return CapturePhotoTagFragmentArgs(tag, sessionPath, audioPhoto)
    }
  }
}
