/*
 * Chooses one image loader when the object is first used: another module's loader found by
 * reflection if present, otherwise Coil's global loader built from this module's factory.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.utils

import androidx.annotation.Keep
import androidx.annotation.RestrictTo

import coil.Coil
import coil.ImageLoader

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object FyuseCoil: CustomCoil {
  // Uses the capture module's loader when it is on the classpath
  private val coil = try {
    val fields = Class.forName("com.beltevik.sdk.ext.taggingcapture.internal.util.LocalFyuseCoil")
      .getDeclaredField("INSTANCE")
    fields.get(null)?.let {
      // A missing class throws and is caught below, while an instance of the wrong type becomes
      // null through the safe cast.
      it as? CustomCoil
    }
  } catch (e: Exception) {
    @Suppress("LogNotTimber")
    DLog.debug("FyuseCoil", "Local coil is not present", e)
    null
  }

  override val imageLoader: ImageLoader = coil?.imageLoader ?: let {
    Coil.setImageLoader(FyuseImageLoaderFactory)
    Coil.imageLoader(FyuseSDK.getContext())
  }
}
