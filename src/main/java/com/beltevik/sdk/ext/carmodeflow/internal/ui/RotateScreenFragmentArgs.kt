/*
 * Carries one required Int argument, "source", between a navigation call and its destination.
 * toBundle writes it, and fromBundle reads it back under the same key.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class RotateScreenFragmentArgs(val source: Int) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("source", this.source)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): RotateScreenFragmentArgs {
      bundle.classLoader = RotateScreenFragmentArgs::class.java.classLoader
      val __source : Int
      // Only a missing key is rejected here. An Int cannot be null, so no null check follows.
      if (bundle.containsKey("source")) {
        __source = bundle.getInt("source")
      } else {
        throw IllegalArgumentException("Required argument \"source\" is missing and does not have an android:defaultValue")
      }
      return RotateScreenFragmentArgs(__source)
    }
  }
}
