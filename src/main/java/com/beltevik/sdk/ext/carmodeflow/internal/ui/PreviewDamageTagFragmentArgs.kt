/*
 * Holds the arguments for the damage-tag preview screen and converts them to and from a Bundle: a
 * required TagWithData, a required session path and an optional fullscreenOnly flag. toBundle
 * always writes all three keys. fromBundle throws if "tag" or "sessionPath" is missing or null,
 * and it falls back to false for fullscreenOnly.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

public data class PreviewDamageTagFragmentArgs(
  public val `tag`: TagWithData,
  public val sessionPath: String,
  public val fullscreenOnly: Boolean = false
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
    // The branch depends on which interface TagWithData implements, and Parcelable is preferred.
    // If it implements neither, the conversion fails with UnsupportedOperationException, not a
    // silent omission.
    if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
      result.putParcelable("tag", this.tag as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
      result.putSerializable("tag", this.tag as Serializable)
    } else {
      throw UnsupportedOperationException(TagWithData::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    result.putString("sessionPath", this.sessionPath)
    result.putBoolean("fullscreenOnly", this.fullscreenOnly)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): PreviewDamageTagFragmentArgs {
      // The class loader is set before reading so that the parceled tag can be unmarshalled with
      // this module's classes.
      bundle.classLoader = PreviewDamageTagFragmentArgs::class.java.classLoader
      val __tag : TagWithData?
      if (bundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // This reads through the untyped Bundle.get, so one path serves both the Parcelable and
          // the Serializable form.
          __tag = bundle.get("tag") as TagWithData?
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
      if (bundle.containsKey("sessionPath")) {
        __sessionPath = bundle.getString("sessionPath")
        if (__sessionPath == null) {
          throw IllegalArgumentException("Argument \"sessionPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"sessionPath\" is missing and does not have an android:defaultValue")
      }
      // For example, a bundle holding only "tag" and "sessionPath" gives fullscreenOnly = false.
      // That matches the constructor default, so toBundle followed by fromBundle returns an equal
      // instance.
      val __fullscreenOnly : Boolean
      if (bundle.containsKey("fullscreenOnly")) {
        __fullscreenOnly = bundle.getBoolean("fullscreenOnly")
      } else {
        __fullscreenOnly = false
      }
      return PreviewDamageTagFragmentArgs(__tag, __sessionPath, __fullscreenOnly)
    }
  }
}
