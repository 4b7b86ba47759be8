/*
 * Owns one Camera2 capture session and its state, guarded by lock. configure moves UNINITIALIZED
 * to OPENING and onConfigured moves OPENING to OPENED. close, a failed configuration or the
 * session's own onClosed move it to CLOSED, and release ends in RELEASED. Captures submitted
 * before OPENED wait in pendingCaptures and are sent once configured, after the repeating request
 * is set. Every request goes out through requestCallbacks, whose downstream is rebuilt from the
 * current session config on each issue, so results reach both the CaptureResultEvent poster and
 * the session config's capture callbacks. Calls into the session itself are made outside the lock.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.os.Handler
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2TotalCaptureResult
import com.beltevik.sdk.camerax.capture.CaptureCallbacks
import com.beltevik.sdk.camerax.captureevents.CaptureResultEvent
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.utils.ResourceHolder
import com.beltevik.sdk.camerax.offerEvent
import com.beltevik.sdk.common.DLog

/**
 * One Camera2 capture session on a camera device: it configures the session's outputs, keeps the
 * repeating request of the [SessionConfig] (or the submitted repeating configs) running, issues
 * single captures, and posts a [CaptureResultEvent] for every result and [CameraEvent.CameraReady]
 * once configured. Captures submitted before the session is configured wait for it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CaptureSession(
    private val executor: ResourceHolder,
    private val handler: Handler,
    private val eventDispatcher: Dispatcher<Event>,
    override val lifecycleController: LifecycleController,
) : EventListener, LifecycleController.LifecycleKnower {

    enum class CameraState { UNINITIALIZED, OPENING, OPENED, CLOSED, RELEASED }

    /**
     * Guards state, sessionConfig, session, repeatingConfigs and pendingCaptures between the
     * camera callbacks and callers; the volatile fields are also read without it for quick state
     * checks.
     */
    private val lock = Any()
    @Volatile
    private var state = CameraState.UNINITIALIZED
    @Volatile
    private var sessionConfig: SessionConfig? = null
    private var device: CameraDevice? = null
    @Volatile
    private var session: CameraCaptureSession? = null
    @Volatile
    private var repeatingConfigs: List<Config> = emptyList()
    /**
     * Captures submitted while UNINITIALIZED or OPENING; emptied when the session is configured
     * and discarded on close.
     */
    private val pendingCaptures = ArrayList<Config>()
    private val requestCallbacks = CaptureCallbackDispatcher()

    /** Every result becomes a [CaptureResultEvent]. */
    private val resultCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            eventDispatcher.offerEvent(CaptureResultEvent(Camera2TotalCaptureResult(result, request)))
        }
    }

    private val stateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            // The queue is copied and cleared under the lock, then issued outside it, so a capture
            // submitted meanwhile is either in this copy or sent directly once state is OPENED,
            // never both.
            val pending = synchronized(lock) {
                // In that case none of the queued captures is sent and no CameraReady is posted.
                if (state != CameraState.OPENING) {
                    // Closed or released while configuring
                    session.close()
                    return
                }
                state = CameraState.OPENED
                this@CaptureSession.session = session
                ArrayList(pendingCaptures).also { pendingCaptures.clear() }
            }
            // The repeating request goes first, then the queued captures, then CameraReady is
            // posted.
            issueRepeating()
            issueCaptures(pending)
            eventDispatcher.offerEvent(CameraEvent.CameraReady)
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            // RELEASED is kept; otherwise the state becomes CLOSED, and configure won't run again
            // since it requires UNINITIALIZED.
            synchronized(lock) { if (state != CameraState.RELEASED) state = CameraState.CLOSED }
            eventDispatcher.offerEvent(CameraEvent.CameraFailure("Capture session configuration failed"))
        }

        override fun onClosed(session: CameraCaptureSession) {
            synchronized(lock) {
                // Only the current session closing while OPENED changes the state; a session
                // detached by close() no longer matches this field, so its onClosed is ignored.
                if (this@CaptureSession.session == session && state == CameraState.OPENED) state = CameraState.CLOSED
            }
        }
    }

    fun getState(): CameraState = state

    /**
     * Creates the capture session for the outputs of [sessionConfig] on [device]; its own state
     * callbacks are told along with this session's.
     */
    @Throws(CameraAccessException::class)
    fun configure(sessionConfig: SessionConfig, device: CameraDevice) {
        synchronized(lock) {
            // configure runs once per instance: any other state, CLOSED included, is only logged.
            if (state != CameraState.UNINITIALIZED) {
                DLog.debug(TAG, "configure() ignored in state $state")
                return
            }
            this.sessionConfig = sessionConfig
            this.device = device
            state = CameraState.OPENING
        }
        // Output configs that are not Camera2OutputConfig are dropped.
        val outputs = sessionConfig.outputConfigs.mapNotNull { it as? Camera2OutputConfig }
        // The session config's own state callbacks and stateCallback are combined, so both hear
        // every state change.
        val callback = (sessionConfig.sessionStateCallbacks.toList() + stateCallback).combine()
        // From API 28 the session is built from OutputConfigurations with the executor; before
        // that, from the raw surfaces with the handler, leaving out surfaces that are no longer
        // valid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            device.createCaptureSession(
                SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputs.flatMap { it.asOutputConfiguration() },
                    executor,
                    callback,
                )
            )
        } else {
            @Suppress("DEPRECATION")
            device.createCaptureSession(outputs.flatMap { it.surfaces }.filter { it.isValid }, callback, handler)
        }
    }

    /** The session config whose request repeats while no repeating configs are set. */
    fun submitSessionConfig(sessionConfig: SessionConfig) {
        // If the session is not yet OPENED, onConfigured uses this config when it issues the
        // repeating request.
        synchronized(lock) { this.sessionConfig = sessionConfig }
        if (state == CameraState.OPENED) issueRepeating()
    }

    /** Single captures, each built on the session config; queued until the session is configured. */
    fun submitCaptureConfigs(configs: List<Config>) {
        synchronized(lock) {
            // After close or release, captures are dropped rather than queued.
            if (state == CameraState.CLOSED || state == CameraState.RELEASED) {
                DLog.debug(TAG, "submitCaptureConfigs() ignored in state $state")
                return
            }
            if (state != CameraState.OPENED) {
                pendingCaptures.addAll(configs)
                return
            }
        }
        issueCaptures(configs)
    }

    /** Configs that repeat in place of the session config's request; empty goes back to it. */
    fun submitRepeatingConfigs(configs: List<Config>) {
        // Copied, so later changes to the caller's list don't alter the burst.
        synchronized(lock) { repeatingConfigs = ArrayList(configs) }
        if (state == CameraState.OPENED) issueRepeating()
    }

    fun getRepeatingConfigs(): List<Config> = repeatingConfigs

    fun stopRepeating() {
        try {
            session?.stopRepeating()
        } catch (e: Exception) {
            DLog.debug(TAG, "stopRepeating failed: ${e.message}")
        }
    }

    fun abort() {
        try {
            session?.abortCaptures()
        } catch (e: Exception) {
            DLog.debug(TAG, "abortCaptures failed: ${e.message}")
        }
    }

    fun close() {
        // The session is detached under the lock and closed outside it. Its onClosed then no
        // longer matches the field and leaves the state alone.
        val closing = synchronized(lock) {
            if (state != CameraState.RELEASED) state = CameraState.CLOSED
            pendingCaptures.clear()
            session.also { session = null }
        }
        try {
            closing?.close()
        } catch (e: Exception) {
            DLog.debug(TAG, "close failed: ${e.message}")
        }
    }

    fun release() {
        close()
        // Set after close(), so the state ends as RELEASED rather than CLOSED.
        state = CameraState.RELEASED
    }

    /** Requests come in through the submit calls; no event changes the session. */
    override fun onEvent(event: Event) {}

    private fun captureCallback(): CameraCaptureSession.CaptureCallback {
        // Rebuilt on each issue from the current session config, so the capture callbacks of a
        // newly submitted config apply to the next requests. resultCallback is first in the
        // composite, so the CaptureResultEvent is posted before those callbacks run.
        val sessionCallbacks = sessionConfig?.cameraCaptureCallbacks?.toList().orEmpty()
        requestCallbacks.setDownstreamCallback(
            CompositeCaptureCallback.combine(
                listOf(resultCallback, CaptureCallbackConverter.convert(CaptureCallbacks.combine(sessionCallbacks)))
            )
        )
        return requestCallbacks
    }

    private fun issueRepeating() {
        val config = sessionConfig ?: return
        val session = session ?: return
        val repeating = repeatingConfigs
        try {
            val callback = captureCallback()
            // With no repeating configs, the session config's own request repeats. Otherwise each
            // repeating config is built over the session config into one request of a burst, and
            // its callback is registered as repeating. Configs whose request builds to null are
            // left out, and if none remain, setRepeatingBurst isn't called.
            if (repeating.isEmpty()) {
                val request = config.buildCaptureRequest(device)?.build() ?: return
                session.setRepeatingRequest(request, callback, handler)
            } else {
                val requests = repeating.mapNotNull { repeatingConfig ->
                    config.buildCaptureRequest(device, repeatingConfig)?.build()
                        ?.also { requestCallbacks.addCallback(it, repeatingConfig.callback, repeating = true) }
                }
                if (requests.isNotEmpty()) session.setRepeatingBurst(requests, callback, handler)
            }
        } catch (e: Exception) {
            DLog.error(TAG, "Unable to set the repeating request", e)
        }
    }

    private fun issueCaptures(configs: List<Config>) {
        val config = sessionConfig ?: return
        val session = session ?: return
        try {
            val callback = captureCallback()
            // Each capture has its own try, so one failing request doesn't stop the rest; a config
            // whose request builds to null is skipped, and each config's callback is registered
            // against its request before the capture is sent.
            configs.forEach { captureConfig ->
                try {
                    val request = config.buildCaptureRequest(device, captureConfig)?.build() ?: return@forEach
                    requestCallbacks.addCallback(request, captureConfig.callback)
                    session.capture(request, callback, handler)
                } catch (e: Exception) {
                    DLog.error(TAG, "Unable to issue capture request", e)
                }
            }
        } catch (e: Exception) {
            DLog.error(TAG, "Unable to issue capture requests", e)
        }
    }

    companion object {
        private const val TAG = "CaptureSession"
    }
}
