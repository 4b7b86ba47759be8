package com.beltevik.sdk.camerax.display

import android.view.Surface
import proguard.KeepLib

/**
 * Interface for a basic camera preview target.
 */
@KeepLib
interface Display {

    /**
     * Used to report back when the [Display] is ready for setting up the camera preview
     */
    @KeepLib
    fun interface ReadyListener {
        /**
         * Called as soon as the [Display] is ready for the camera to inject the preview frames.
         *
         * @param surface The surface that can be used for the preview or composition.
         */
        fun onDisplayReady(surface: Surface)
    }

    /**
     * A callback that will be notified as soon as the display configuration has completed.
     */
    var readyListener: ReadyListener?

}
