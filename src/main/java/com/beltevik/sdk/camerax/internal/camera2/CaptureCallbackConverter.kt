/*
 * Turns an SDK CameraCaptureCallback, which may be a nested composite, into a single Camera2
 * capture callback. convert fills a list depth-first through flatten, then returns the only entry
 * directly or combines several entries into one composite.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraCaptureSession
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.capture.CaptureCallbacks

/**
 * Converts [CameraCaptureCallback] to [CameraCaptureSession.CaptureCallback].
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object CaptureCallbackConverter {

    private fun flatten(
        cameraCaptureCallback: CameraCaptureCallback,
        captureCallbackList: MutableList<CameraCaptureSession.CaptureCallback>
    ) {
        // Composites are expanded recursively, so nested groups end up as one flat list in their
        // listed order.
        if (cameraCaptureCallback is CaptureCallbacks.CompositeCallback) {
            for (captureCallback in cameraCaptureCallback.getCallbacks()) {
                flatten(captureCallback, captureCallbackList)
            }
        } else if (cameraCaptureCallback is Camera2CaptureCallback) {
            // Wrapped Camera2 callbacks are unwrapped rather than adapted a second time, and any
            // other callback type gets an adapter.
            captureCallbackList.add(cameraCaptureCallback.callback)
        } else {
            captureCallbackList.add(
                CaptureCallbackAdapter(cameraCaptureCallback)
            )
        }
    }

    fun convert(cameraCaptureCallback: CameraCaptureCallback): CameraCaptureSession.CaptureCallback {
        val captureCallbackList = ArrayList<CameraCaptureSession.CaptureCallback>()
        flatten(cameraCaptureCallback, captureCallbackList)
        // An empty composite leaves the list empty, so this falls through to combine with zero
        // callbacks.
        return if (captureCallbackList.size == 1)
            captureCallbackList[0]
        else
            CompositeCaptureCallback.combine(captureCallbackList)
    }
}
