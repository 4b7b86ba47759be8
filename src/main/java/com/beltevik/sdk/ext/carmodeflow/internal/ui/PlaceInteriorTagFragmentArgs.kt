/*
 * Holds a nullable tag and a required sessionPath and converts them to and from a Bundle. toBundle
 * writes both under fixed keys. fromBundle reads them back, treating an absent tag as null but
 * rejecting an absent or null sessionPath with IllegalArgumentException.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

data class PlaceInteriorTagFragmentArgs(
  val tag: TagWithData? = null,
  val sessionPath: String
) : NavArgs {
  /**
   * A null tag is still written under the "tag" key. fromBundle then finds the key, reads null and
   * rebuilds the same args.
   */
  fun toBundle(): Bundle = Bundle().apply {
    if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
      putParcelable("tag", this@PlaceInteriorTagFragmentArgs.tag as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
      putSerializable("tag", this@PlaceInteriorTagFragmentArgs.tag)
    }
    putString("sessionPath", this@PlaceInteriorTagFragmentArgs.sessionPath)
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PlaceInteriorTagFragmentArgs {
      // The class loader is set before any value is read so that a parcelled TagWithData can be
      // recreated from this package's classes.
      bundle.setClassLoader(PlaceInteriorTagFragmentArgs::class.java.classLoader)
      val __tag : TagWithData?
      if (bundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // The stored value is cast without a type check beforehand, so a value of another type
          // under "tag" throws ClassCastException here.
          __tag = bundle.get("tag") as TagWithData?
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __tag = null
      }
      // Presence and nullness are checked separately. A missing key and an explicit null both
      // throw IllegalArgumentException, but each gets its own message.
      if (!bundle.containsKey("sessionPath")) {
        throw IllegalArgumentException("Required argument \"sessionPath\" is missing and does not have an android:defaultValue")
      }
      val __sessionPath : String
      __sessionPath = bundle.getString("sessionPath")
          ?: throw IllegalArgumentException("Argument \"sessionPath\" is marked as non-null but was passed a null value.")
      return PlaceInteriorTagFragmentArgs(__tag, __sessionPath)
    }
  }
}
