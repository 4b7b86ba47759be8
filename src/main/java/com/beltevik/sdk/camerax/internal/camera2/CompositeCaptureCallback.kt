/*
 * Fans each of the six Camera2 capture callbacks out to a fixed list, calling every entry in list
 * order with the same arguments. CaptureSession uses it to put its result poster ahead of the
 * session config's callbacks. An exception from one callback propagates, and the later entries
 * aren't called for that event.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import androidx.annotation.RestrictTo

/**
 * Hands each capture callback to several Camera2 callbacks, in order.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CompositeCaptureCallback private constructor(
    private val callbacks: List<CameraCaptureSession.CaptureCallback>,
) : CameraCaptureSession.CaptureCallback() {
    companion object {
        /**
         * The list is copied, so later changes to the caller's list don't change who is called; an
         * empty list gives a callback that does nothing.
         */
        fun combine(callbacks: List<CameraCaptureSession.CaptureCallback>): CameraCaptureSession.CaptureCallback =
            CompositeCaptureCallback(ArrayList(callbacks))
    }

    override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) =
        callbacks.forEach { it.onCaptureStarted(session, request, timestamp, frameNumber) }

    override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) =
        callbacks.forEach { it.onCaptureProgressed(session, request, partialResult) }

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) =
        callbacks.forEach { it.onCaptureCompleted(session, request, result) }

    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) =
        callbacks.forEach { it.onCaptureFailed(session, request, failure) }

    override fun onCaptureSequenceCompleted(session: CameraCaptureSession, sequenceId: Int, frameNumber: Long) =
        callbacks.forEach { it.onCaptureSequenceCompleted(session, sequenceId, frameNumber) }

    override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) =
        callbacks.forEach { it.onCaptureSequenceAborted(session, sequenceId) }
}
