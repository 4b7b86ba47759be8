/*
 * Wraps a raw Camera2 capture callback so it can go where the SDK's CameraCaptureCallback type is
 * expected, and CaptureCallbackConverter later unwraps it back to the raw callback.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraCaptureSession
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback

/**
 * Wrapper for [CameraCaptureSession.CaptureCallback]
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class Camera2CaptureCallback
private constructor(val callback: CameraCaptureSession.CaptureCallback) : CameraCaptureCallback() {

    companion object {
        /**
         * The constructor is private, so this is the only way to create a wrapper.
         */
        fun wrap(captureCallback: CameraCaptureSession.CaptureCallback): Camera2CaptureCallback =
            Camera2CaptureCallback(captureCallback)
    }
}
