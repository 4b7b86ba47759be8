/*
 * Carries the one required string argument "type" to a navigation destination. toBundle writes it
 * under the key "type", and fromBundle reads it back from that same key, so a round trip gives an
 * equal instance.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class EditInfoFragmentArgs(val type: String) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("type", this.type)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): EditInfoFragmentArgs {
      bundle.classLoader = EditInfoFragmentArgs::class.java.classLoader
      val __type : String?
      if (bundle.containsKey("type")) {
        __type = bundle.getString("type")
        // A key that is present but holds null fails with its own message, separate from the
        // missing-key case below.
        if (__type == null) {
          throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      return EditInfoFragmentArgs(__type)
    }
  }
}
