/*
 * Holds the arguments for the audio-tag capture screen, a required TagWithData and a required
 * session path, and converts them to and from a Bundle. toBundle writes them under "tag" and
 * "sessionPath", and fromBundle reads those same keys back. The key strings in both methods must
 * stay in step, or a round trip fails.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

public data class CaptureAudioTagFragmentArgs(
  public val `tag`: TagWithData,
  public val sessionPath: String
) : NavArgs {
  /**
   * Silences the warning on casting TagWithData to Parcelable or Serializable. Each cast only runs
   * in the branch whose isAssignableFrom check passed.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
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
    public fun fromBundle(bundle: Bundle): CaptureAudioTagFragmentArgs {
      // The class loader is set before any read so that a parceled TagWithData can be rebuilt from
      // this module's classes.
      bundle.classLoader = CaptureAudioTagFragmentArgs::class.java.classLoader
      val __tag : TagWithData?
      if (bundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
          // A value of another type under "tag" fails this cast with a ClassCastException, not
          // with the IllegalArgumentException used below.
          __tag = bundle.get("tag") as TagWithData?
        } else {
          throw UnsupportedOperationException(TagWithData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A missing key and a key holding null are both rejected, so the returned args always have
        // a non-null tag and session path.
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
      return CaptureAudioTagFragmentArgs(__tag, __sessionPath)
    }
  }
}
