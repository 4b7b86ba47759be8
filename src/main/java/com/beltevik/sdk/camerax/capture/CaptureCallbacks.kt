/*
 * Merges a list of capture callbacks into one. combine returns a no-op for an empty list, the
 * callback itself for one, and otherwise a composite that forwards each completion and failure
 * event to its members in list order.
 */
package com.beltevik.sdk.camerax.capture

import android.hardware.camera2.CaptureFailure
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.camera.TotalCaptureResult

@RestrictTo(RestrictTo.Scope.LIBRARY)
object CaptureCallbacks {

    fun createNoOp(): CameraCaptureCallback = NoOpCallback()

    fun combine(callbacks: List<CameraCaptureCallback>): CameraCaptureCallback =
        when {
            // An empty list yields a fresh no-op, so callers get a callback they can register
            // without a null check.
            callbacks.isEmpty() -> CaptureCallbacks.createNoOp()
            // A single callback is returned unwrapped, with no composite allocated; for example,
            // of(a) returns a itself.
            callbacks.size == 1 -> callbacks[0]
            else -> CompositeCallback(callbacks)
        }

    fun of(vararg callbacks: CameraCaptureCallback): CameraCaptureCallback =
        combine(listOf(*callbacks))

    class NoOpCallback : CameraCaptureCallback() {

        override fun onCaptureCompleted(cameraCaptureResult: TotalCaptureResult) {
            // No-op
        }

        override fun onCaptureFailed(failure: CaptureFailure) {
            // No-op
        }
    }

    class CompositeCallback(callbacks: List<CameraCaptureCallback>) : CameraCaptureCallback() {
        private val callbacks = ArrayList<CameraCaptureCallback>()

        init {
            for (callback in callbacks) {
                // No-op members are dropped because forwarding to them does nothing. A nested
                // CompositeCallback is not a NoOpCallback, so it is kept as is.
                if (callback !is NoOpCallback) {
                    this.callbacks.add(callback)
                }
            }
        }

        /**
         * Returns the internal filtered list rather than the constructor argument, so it omits any
         * dropped no-ops.
         */
        fun getCallbacks(): List<CameraCaptureCallback> = callbacks

        override fun onCaptureCompleted(cameraCaptureResult: TotalCaptureResult) {
            for (callback in callbacks) {
                callback.onCaptureCompleted(cameraCaptureResult)
            }
        }

        override fun onCaptureFailed(failure: CaptureFailure) {
            for (callback in callbacks) {
                callback.onCaptureFailed(failure)
            }
        }
    }

}
