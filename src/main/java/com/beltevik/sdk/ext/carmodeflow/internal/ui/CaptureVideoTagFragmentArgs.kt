/*
 * Holds the two required arguments of a navigation destination and converts them to and from a
 * Bundle. toBundle writes the tag under "tag" and the session path under "sessionPath". fromBundle
 * reads the same keys back and rejects a Bundle in which either key is absent or null, so any
 * instance it returns has both values.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

data class CaptureVideoTagFragmentArgs(
  val tag: TagWithData,
  val sessionPath: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is preferred when TagWithData implements both interfaces. fromBundle reads either
    // form back through bundle.get.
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

  public companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CaptureVideoTagFragmentArgs {
      // Setting the class loader first lets the Bundle locate TagWithData when it unmarshals the
      // stored tag.
      bundle.classLoader = CaptureVideoTagFragmentArgs::class.java.classLoader
      val __tag : TagWithData?
      if (bundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // A stored value of some other type makes this cast throw ClassCastException rather than
          // the IllegalArgumentException used for missing or null values.
          __tag = bundle.get("tag") as TagWithData?
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"tag\" is missing and does not have an android:defaultValue")
      }
      // A key that is present but holds null passes containsKey, so null has to be rejected
      // separately here.
      if (__tag == null) {
        throw IllegalArgumentException("Argument \"tag\" is marked as non-null but was passed a null value.")
      }
      val __sessionPath : String?
      if (bundle.containsKey("sessionPath")) {
        __sessionPath = bundle.getString("sessionPath")
        // getString returns null both for a stored null and for a non-string value under this key,
        // and both cases end here.
        if (__sessionPath == null) {
          throw IllegalArgumentException("Argument \"sessionPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"sessionPath\" is missing and does not have an android:defaultValue")
      }
      return CaptureVideoTagFragmentArgs(__tag, __sessionPath)
    }
  }
}
