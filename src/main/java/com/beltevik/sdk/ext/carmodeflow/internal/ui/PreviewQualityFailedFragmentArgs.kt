/*
 * Holds the optional arguments of the preview quality failed screen and converts them to and from
 * a Bundle. toBundle writes all three keys even when a value is null. fromBundle falls back to the
 * constructor defaults when a key is absent.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Because failures is an array, data class equality compares it by reference, not by content.
 */
data class PreviewQualityFailedFragmentArgs(
  val failures: Array<String>? = null,
  val postCapture: Boolean = true,
  val resultFile: String? = null
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // A null array is still stored under its key, and fromBundle reads it back as null, which
    // matches the default.
    result.putStringArray("failures", this.failures)
    result.putBoolean("postCapture", this.postCapture)
    result.putString("resultFile", this.resultFile)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PreviewQualityFailedFragmentArgs {
      bundle.setClassLoader(PreviewQualityFailedFragmentArgs::class.java.classLoader)
      var failures : Array<String>? = null
      if (bundle.containsKey("failures")) {
        failures = bundle.getStringArray("failures")
      }

      // For example, a Bundle without "postCapture" yields true.
      var postCapture : Boolean = true
      if (bundle.containsKey("postCapture"))
        postCapture = bundle.getBoolean("postCapture")

      var resultFile : String? = null
      if (bundle.containsKey("resultFile")) {
        resultFile = bundle.getString("resultFile")
      }

      return PreviewQualityFailedFragmentArgs(failures, postCapture, resultFile)
    }
  }
}
