/*
 * Builds Camera2 session state callbacks. The first does nothing, for when no reaction is needed.
 * The second is a composite that passes every state change, in list order, to each callback it was
 * given.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraCaptureSession
import android.view.Surface
import androidx.annotation.RestrictTo

/**
 * Session state callbacks: one that does nothing, and one that hands each state to several.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object StateCallbackFactory {
    /**
     * Only the two abstract methods need bodies; the other state callbacks keep the base class's
     * empty defaults.
     */
    fun createNoOp(): CameraCaptureSession.StateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {}
        override fun onConfigureFailed(session: CameraCaptureSession) {}
    }

    class CompositeStateCallback(callbacks: List<CameraCaptureSession.StateCallback>) :
        CameraCaptureSession.StateCallback() {
        /**
         * Copied at construction, so the callbacks stay fixed even if the caller's list changes
         * later.
         */
        private val callbacks = ArrayList(callbacks)

        override fun onConfigured(session: CameraCaptureSession) = callbacks.forEach { it.onConfigured(session) }
        override fun onConfigureFailed(session: CameraCaptureSession) = callbacks.forEach { it.onConfigureFailed(session) }
        override fun onReady(session: CameraCaptureSession) = callbacks.forEach { it.onReady(session) }
        override fun onActive(session: CameraCaptureSession) = callbacks.forEach { it.onActive(session) }
        override fun onCaptureQueueEmpty(session: CameraCaptureSession) = callbacks.forEach { it.onCaptureQueueEmpty(session) }
        override fun onClosed(session: CameraCaptureSession) = callbacks.forEach { it.onClosed(session) }
        override fun onSurfacePrepared(session: CameraCaptureSession, surface: Surface) =
            callbacks.forEach { it.onSurfacePrepared(session, surface) }
    }
}
