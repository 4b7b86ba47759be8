/*
 * Routes camera2 capture results first to per-request CameraCaptureCallbacks, then to one optional
 * downstream CaptureCallback. addCallback registers a callback for a request, marking it repeating
 * if asked. On completion or failure the matching callbacks are looked up; single-shot entries are
 * removed so they fire once, then the raw event is forwarded downstream. Registering again for the
 * same request replaces the earlier callback.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.camera2.Camera2TotalCaptureResult

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class CaptureCallbackDispatcher : CaptureCallback() {
    /**
     * Receives every completed or failed capture after the per-request callbacks, whether or not
     * any were registered.
     */
    private var downstreamCallback: CaptureCallback? = null
    /**
     * Assigned in the init block below.
     */
    private val callbacksByRequest: MutableMap<CaptureRequest, List<CameraCaptureCallback>>
    /**
     * Requests listed here keep their callbacks after each result; nothing here removes them.
     */
    private val repeatingRequests = HashSet<CaptureRequest>()

    public fun setDownstreamCallback(captureCallback: CaptureCallback) {
        downstreamCallback = captureCallback
    }

    public fun addCallback(
        captureRequest: CaptureRequest,
        cameraCaptureCallback: CameraCaptureCallback?,
        repeating: Boolean = false
    ) {
        // A null callback registers nothing and leaves any existing entry in place.
        if (cameraCaptureCallback != null) {
            callbacksByRequest[captureRequest] = listOf(cameraCaptureCallback)
            if (repeating) repeatingRequests.add(captureRequest)
        }
    }

    /** A single capture's callbacks are dropped with its result; a repeating request keeps its own. */
    private fun callbacksFor(request: CaptureRequest) =
        if (request in repeatingRequests) callbacksByRequest[request] else callbacksByRequest.remove(request)

    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        callbacksFor(request)?.forEach { callback ->
            callback.onCaptureCompleted(Camera2TotalCaptureResult(result, request))
        }

        // Runs after the per-request callbacks, so those see the result first.
        downstreamCallback?.also { it.onCaptureCompleted(session, request, result) }
    }

    override fun onCaptureFailed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        failure: CaptureFailure
    ) {
        callbacksFor(request)?.forEach { callback ->
            callback.onCaptureFailed(failure)
        }

        downstreamCallback?.also { it.onCaptureFailed(session, request, failure) }
    }

    init {
        callbacksByRequest = HashMap()
    }
}
