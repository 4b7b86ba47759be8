/*
 * Holds the arguments for the tag type selection screen: a required TagWithData and an optional
 * Serializable of choices that defaults to null. toBundle and fromBundle convert them under the
 * keys "tag" and "choices", with the tag stored and read by the same Parcelable-or-Serializable
 * rule as the photo tag arguments. The two arguments fail differently: a missing or null tag makes
 * fromBundle throw IllegalArgumentException, while a missing choices key simply yields null.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.Serializable

data class SelectTagTypeFragmentArgs(
  val tag: TagWithData,
  val choices: java.io.Serializable? = null
) : NavArgs {
  fun toBundle(): Bundle {
    val __outBundle = Bundle()
    if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
      __outBundle.putParcelable("tag", this.tag as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
      __outBundle.putSerializable("tag", this.tag as Serializable)
    } else {
      throw UnsupportedOperationException(TagWithData::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    // Serializable does not extend Parcelable, so this test is false and choices is written by
    // putSerializable; a null choices is still stored as a null entry, so the key is present
    // afterwards.
    if (Parcelable::class.java.isAssignableFrom(java.io.Serializable::class.java)) {
      __outBundle.putParcelable("choices", this.choices as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(java.io.Serializable::class.java))
        {
      __outBundle.putSerializable("choices", this.choices as Serializable?)
    }
    return __outBundle
  }

  companion object {

    @JvmStatic
    fun fromBundle(__inBundle: Bundle): SelectTagTypeFragmentArgs {
      __inBundle.classLoader = SelectTagTypeFragmentArgs::class.java.classLoader
      val __tag : TagWithData?
      if (__inBundle.containsKey("tag")) {
        if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java) ||
            Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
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
      val __choices : java.io.Serializable?
      if (__inBundle.containsKey("choices")) {
        // Serializable is assignable from itself, so this condition holds and the throw below is
        // not reached for this type.
        if (Parcelable::class.java.isAssignableFrom(java.io.Serializable::class.java) ||
            Serializable::class.java.isAssignableFrom(java.io.Serializable::class.java)) {
          // A null entry written by toBundle comes back here as null, because the key exists but
          // holds no value.
          __choices = __inBundle.get("choices") as java.io.Serializable?
        } else {
          throw UnsupportedOperationException(java.io.Serializable::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        // Matches the constructor default, so reading a bundle without "choices" gives the same
        // args as omitting that parameter.
        __choices = null
      }
      return SelectTagTypeFragmentArgs(__tag, __choices)
    }
  }
}
