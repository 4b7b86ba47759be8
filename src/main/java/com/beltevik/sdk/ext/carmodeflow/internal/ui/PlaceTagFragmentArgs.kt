/*
 * Carries a destination's two navigation arguments, a nullable tag and a non-null session path, to
 * and from an Android Bundle under the keys "tag" and "sessionPath". toBundle writes both keys,
 * and fromBundle reads them back, throwing if either key is missing or the path is null. How the
 * tag is stored depends on whether TagWithData implements Parcelable or Serializable, checked by
 * reflection on the class at each call.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

import java.io.Serializable

import kotlin.jvm.JvmStatic

data class PlaceTagFragmentArgs(
  val tag: TagWithData?,
  val sessionPath: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is tested first, so a TagWithData that implements both interfaces is written with
    // putParcelable; a null tag still writes the key with a null value.
    if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
      result.putParcelable("tag", this.tag as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
      result.putSerializable("tag", this.tag as Serializable?)
    } else {
      // The check looks at the class, not the instance, so if it fails, every call fails, even
      // with a null tag.
      throw UnsupportedOperationException(TagWithData::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    result.putString("sessionPath", this.sessionPath)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PlaceTagFragmentArgs {
      // The bundle needs this class loader to rebuild a TagWithData from parcelled data when get
      // is called below.
      bundle.classLoader = PlaceTagFragmentArgs::class.java.classLoader
      val __tagData : TagWithData?
      if (bundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // get returns whichever form was stored; a present key holding null gives a null tag,
          // which the nullable property allows.
          __tagData = bundle.get("tag") as TagWithData?
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"tag\" is missing and does not have an android:defaultValue")
      }
      val __sessionPath : String?
      if (bundle.containsKey("sessionPath")) {
        __sessionPath = bundle.getString("sessionPath")
        // Unlike the tag, the path must be non-null: a "sessionPath" key holding null is rejected
        // rather than passed on.
        if (__sessionPath == null) {
          throw IllegalArgumentException("Argument \"sessionPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"sessionPath\" is missing and does not have an android:defaultValue")
      }
      return PlaceTagFragmentArgs(__tagData, __sessionPath)
    }
  }
}
