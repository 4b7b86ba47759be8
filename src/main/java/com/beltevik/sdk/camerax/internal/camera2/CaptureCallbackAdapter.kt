/*
 * Adapts Camera2 capture callbacks to a [CameraCaptureCallback]. A completed result is wrapped
 * together with its request in a Camera2TotalCaptureResult. A failure is passed on as it is,
 * without its session or request. The other Camera2 callbacks keep the base class's empty bodies,
 * so nothing else is forwarded.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.camera2.Camera2TotalCaptureResult

/**
 * Hands Camera2 capture results and failures to a [CameraCaptureCallback].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CaptureCallbackAdapter(private val callback: CameraCaptureCallback) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        callback.onCaptureCompleted(Camera2TotalCaptureResult(result, request))
    }

    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
        callback.onCaptureFailed(failure)
    }
}
