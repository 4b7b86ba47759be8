/*
 * Holds two optional booleans and converts them to and from a Bundle, with false used for any flag
 * that is absent. toBundle always writes both keys, so a round trip through fromBundle keeps the
 * explicit values.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class PreviewFragmentArgs(
    val fullscreenOnly: Boolean = false,
    val fyuseFullscreen: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("fullscreenOnly", this.fullscreenOnly)
        result.putBoolean("fyuseFullscreen", this.fyuseFullscreen)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PreviewFragmentArgs {
            bundle.classLoader = PreviewFragmentArgs::class.java.classLoader
            val __fullscreenOnly : Boolean
            // A missing key yields false; for example, a bundle holding only fyuseFullscreen=true
            // gives PreviewFragmentArgs(false, true).
            if (bundle.containsKey("fullscreenOnly")) {
                __fullscreenOnly = bundle.getBoolean("fullscreenOnly")
            } else {
                __fullscreenOnly = false
            }
            val __fyuseFullscreen : Boolean
            if (bundle.containsKey("fyuseFullscreen")) {
                __fyuseFullscreen = bundle.getBoolean("fyuseFullscreen")
            } else {
                __fyuseFullscreen = false
            }
            return PreviewFragmentArgs(__fullscreenOnly, __fyuseFullscreen)
        }
    }
}
