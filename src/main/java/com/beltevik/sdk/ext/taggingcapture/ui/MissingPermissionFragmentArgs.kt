/*
 * Carries the navigation arguments for the missing-permission screen and converts them to and from
 * a Bundle under the keys "permissions", "dark" and "exitOnBack". toBundle and fromBundle must use
 * the same keys, so renaming a key in only one of them breaks the round trip.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class MissingPermissionFragmentArgs(
  val permissions: Array<String>,
  val dark: Boolean = true,
  val exitOnBack: Boolean = false
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putStringArray("permissions", this.permissions)
    result.putBoolean("dark", this.dark)
    result.putBoolean("exitOnBack", this.exitOnBack)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MissingPermissionFragmentArgs {
      bundle.classLoader = MissingPermissionFragmentArgs::class.java.classLoader
      val __permissions : Array<String>?
      if (bundle.containsKey("permissions")) {
        __permissions = bundle.getStringArray("permissions")
        if (__permissions == null) {
          throw IllegalArgumentException("Argument \"permissions\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"permissions\" is missing and does not have an android:defaultValue")
      }
      // When their keys are absent, dark falls back to true and exitOnBack falls back to false,
      // matching the constructor defaults.
      val __dark : Boolean
      if (bundle.containsKey("dark")) {
        __dark = bundle.getBoolean("dark")
      } else {
        __dark = true
      }
      val __exitOnBack : Boolean
      if (bundle.containsKey("exitOnBack")) {
        __exitOnBack = bundle.getBoolean("exitOnBack")
      } else {
        __exitOnBack = false
      }
      return MissingPermissionFragmentArgs(__permissions, __dark, __exitOnBack)
    }
  }
}
