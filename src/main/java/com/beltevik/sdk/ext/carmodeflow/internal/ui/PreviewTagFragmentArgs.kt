/*
 * Carries a tag, a session path and an optional fullscreen flag for a preview destination, and
 * converts them to and from a Bundle. fullscreenOnly is optional in both directions, because the
 * constructor and fromBundle both fall back to false. toBundle always writes all three keys, so a
 * Bundle it produces passes fromBundle without hitting any of the missing-value or null-value
 * exceptions.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

public data class PreviewTagFragmentArgs(
  public val tag: TagWithData,
  public val sessionPath: String,
  public val fullscreenOnly: Boolean = false,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    // The branch depends only on TagWithData's class, so every call takes the same path. If the
    // type implements neither interface, every call throws.
    if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
      result.putParcelable("tag", this.tag as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
      result.putSerializable("tag", this.tag as Serializable)
    } else {
      throw UnsupportedOperationException(TagWithData::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    result.putString("sessionPath", this.sessionPath)
    // fullscreenOnly is written even when it is false, so the key is always present in the result.
    result.putBoolean("fullscreenOnly", this.fullscreenOnly)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): PreviewTagFragmentArgs {
      // The class loader must be set before reading the tag so the Bundle can find TagWithData
      // when unmarshalling it.
      bundle.setClassLoader(PreviewTagFragmentArgs::class.java.getClassLoader())
      val __tag : TagWithData?
      if (bundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          __tag = bundle.get("tag") as TagWithData?
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.getName() +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"tag\" is missing and does not have an android:defaultValue")
      }
      // A present key holding null gets past containsKey, so this check catches it.
      if (__tag == null) {
        throw IllegalArgumentException("Argument \"tag\" is marked as non-null but was passed a null value.")
      }
      val __sessionPath : String?
      if (bundle.containsKey("sessionPath")) {
        __sessionPath = bundle.getString("sessionPath")
        if (__sessionPath == null) {
          throw IllegalArgumentException("Argument \"sessionPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"sessionPath\" is missing and does not have an android:defaultValue")
      }
      val __fullscreenOnly : Boolean
      // For example, a Bundle holding only tag and sessionPath yields fullscreenOnly = false,
      // which matches the constructor default.
      if (bundle.containsKey("fullscreenOnly")) {
        __fullscreenOnly = bundle.getBoolean("fullscreenOnly")
      } else {
        __fullscreenOnly = false
      }
      return PreviewTagFragmentArgs(__tag, __sessionPath, __fullscreenOnly)
    }
  }
}
