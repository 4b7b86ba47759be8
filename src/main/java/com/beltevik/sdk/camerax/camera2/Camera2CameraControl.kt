/*
 * Keeps the Camera2 repeating capture request in step with torch, flash, focus, exposure,
 * white-balance, crop and focal-length state, and runs tap-to-focus and tap-to-expose as small
 * state machines. Each state change rebuilds a full Config from the volatile fields through
 * buildConfig and hands it to the weakly held SessionConfigListener: either as the new repeating
 * session config or as one-shot capture configs that carry a trigger. A CaptureResultDispatcher,
 * registered on the session builder at construction, feeds every completed capture result to
 * per-operation listeners. These listeners watch AF/AE state transitions, emit CameraEvents
 * through the dispatcher and unregister themselves once done. Handler-posted timeout tasks unlock
 * focus or exposure if no final state arrives in time.
 */
package com.beltevik.sdk.camerax.camera2

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraControl
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.FlashMode
import com.beltevik.sdk.camerax.captureevents.CameraControlEvent
import com.beltevik.sdk.camerax.capture.executor.SingleThreadDispatcher
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.camera2.Camera2CaptureCallback
import com.beltevik.sdk.camerax.internal.utils.MeteringUtils
import com.beltevik.sdk.camerax.offerEvent
import com.beltevik.sdk.common.DLog
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.Executor
import proguard.KeepName

@KeepName
internal class Camera2CameraControl(
    private val executor: Executor,
    private val handler: Handler,
    controlUpdateListener: CameraControl.SessionConfigListener,
    private var sessionConfigBuilder: Camera2SessionConfig.Builder,
    private val eventDispatcher: Dispatcher<Event>,
    override val lifecycleController: LifecycleController,
    private val cameraInfo: Camera2CameraInfo
) : CameraControl,
    EventListener,
    LifecycleController.LifecycleKnower {
    @Volatile
    private var torchOn: Boolean = false

    @Volatile
    private var focusLocked: Boolean = false

    @Volatile
    private var exposureLocked: Boolean = false

    @Volatile
    private var exposureCompensation: Int? = null

    @Volatile
    private var cropRegion: Rect? = null

    @Volatile
    private var focalLength: Float? = null

    @Volatile
    private var whiteBalance: Pair<ColorSpaceTransform, RggbChannelVector>? = null

    /**
     * Last AF state seen by the focus listener; reset to 0 by focus() so the first result only
     * records a state and cannot finish the operation.
     */
    @Volatile
    var focusState: Int = 0

    /**
     * Last AE state seen by the exposure listener; expose() reads it before resetting it to decide
     * whether to defer the precapture trigger.
     */
    @Volatile
    var exposureState: Int = 0

    /**
     * Listener from the most recent focus() call, kept so the next call or the timeout can
     * unregister it before it fires again.
     */
    @Volatile
    var focusCallback: CaptureResultListener? = null

    @Volatile
    var exposureCallback: CaptureResultListener? = null

    private val captureCallback = CaptureResultDispatcher()

    /**
     * Held weakly, so when the listener has been collected every submit in this class silently
     * does nothing.
     */
    private val controlListenerRef: WeakReference<CameraControl.SessionConfigListener?> =
        WeakReference(controlUpdateListener)

    @Volatile
    override var flashMode: FlashMode = FlashMode.OFF
        set(value) {
            // Only changes the AE mode while the torch is off, since buildConfig ignores flashMode
            // when torchOn is true.
            field = value
            updateRepeatingRequest()
        }

    @Volatile
    var afRegions: List<MeteringRectangle> = MeteringUtils.defaultRegions()

    @Volatile
    private var aeRegions: List<MeteringRectangle> = MeteringUtils.defaultRegions()

    @Volatile
    private var awbRegions: List<MeteringRectangle> = MeteringUtils.defaultRegions()

    private var camera2Config: Camera2Config = Camera2Config()

    /**
     * Layers a single Config on top of a config freshly built from the current state.
     */
    private fun Config.apply() = buildConfig().apply(this@apply)

    /**
     * Produces one fresh state-based config per input, each with that input applied, so one-shot
     * requests keep the current regions, locks and flash settings.
     */
    private fun List<Config>.apply() = map { config -> buildConfig().also { it.apply(config) } }

    /**
     * Builds the full request from the current field values, so every submitted request, repeating
     * or one-shot, reflects the latest state; callers add triggers on top of the result.
     */
    private fun buildConfig(): Config {
        val newBuilder = Camera2Config().apply {
            // Control mode AUTO
            put(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)

            // Upon a new capture request, send a trigger of value 'IDLE'
            put(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)

            // Focus continuously unless focus is "locked"; then use AUTO
            // so that we don't keep re-focusing.
            put(
                CaptureRequest.CONTROL_AF_MODE,
                if (focusLocked) {
                    CaptureRequest.CONTROL_AF_MODE_AUTO
                } else {
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                }
            )

            // Always apply AE changes to the stream request
            if (torchOn) {
                put(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            } else {
                put(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)

                // Without torch, the AE mode follows the selected flash mode.
                put(
                    CaptureRequest.CONTROL_AE_MODE,
                    when (flashMode) {
                        FlashMode.OFF -> CaptureRequest.CONTROL_AE_MODE_ON
                        FlashMode.ON -> CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                        FlashMode.AUTO -> CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                    }
                )
            }

            // If exposure is "locked" then set AE_LOCK
            // so that we don't try to re-expose.
            put(CaptureRequest.CONTROL_AE_LOCK, exposureLocked)
            // Antibanding and AWB are always requested as AUTO; AWB is switched to OFF further
            // down only when a manual white balance is set.
            put(
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO
            )
            // Default to 0 when no compensation was set
            put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation ?: 0)

            put(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)

            // Update AF, AE and AWB regions
            put(CaptureRequest.CONTROL_AF_REGIONS, MeteringUtils.toRegionArray(afRegions))
            // AWB regions follow the AE regions, because expose() and unlockExposure() always
            // assign both together.
            put(CaptureRequest.CONTROL_AE_REGIONS, MeteringUtils.toRegionArray(aeRegions))
            put(CaptureRequest.CONTROL_AWB_REGIONS, MeteringUtils.toRegionArray(awbRegions))

            // Scale crop region
            cropRegion?.let { put(CaptureRequest.SCALER_CROP_REGION, it) }

            // Input derived lens focal length
            focalLength?.let {
                // Passing null to setFocalLength leaves this key out of the next built config.
                put(CaptureRequest.LENS_FOCAL_LENGTH, it)
            }

            // Input derived white balance
            whiteBalance?.let {
                // A manual white balance replaces auto AWB with a fixed color-correction matrix
                // and per-channel gains; setting it back to null restores the AUTO mode put above.
                put(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
                put(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
                put(CaptureRequest.COLOR_CORRECTION_TRANSFORM, it.first ?: MeteringUtils.defaultTransform())
                put(CaptureRequest.COLOR_CORRECTION_GAINS, it.second)
            }
        }
        // Entries from camera2Config are applied after all the state-derived keys above.
        newBuilder.apply(camera2Config)
        return newBuilder
    }

    /**
     * Every session built here uses the preview template.
     */
    private fun getTemplate(): Int {
        return CameraDevice.TEMPLATE_PREVIEW
    }

    /**
     * Property initializers and init blocks run in textual order, so this block must stay below
     * every field that buildConfig reads, or the first repeating request would read uninitialized
     * values.
     */
    init {
        sessionConfigBuilder.template = getTemplate()
        // Registers the dispatcher once for the session's lifetime; focus and expose listeners are
        // later added to and removed from it rather than to the session.
        sessionConfigBuilder.cameraCaptureCallbacks.add(Camera2CaptureCallback.wrap(captureCallback))
        updateRepeatingRequest()
    }

    /**
     * Sends one-shot capture configs asynchronously on the shared single-thread dispatcher,
     * keeping callers off the camera submission path.
     */
    fun submitConfigs(configs: List<Config>) = launch(SingleThreadDispatcher.dispatcher) {
        controlListenerRef.get()?.submitCaptureConfigs(configs)
    }

    @VisibleForTesting
    fun unlockExposure() {
        // Cancels the pending timeout first, so a manual unlock is not followed by a second unlock
        // and a stray timeout event.
        handler.removeCallbacks(exposureTimeoutTask)
        aeRegions = MeteringUtils.defaultRegions()
        awbRegions = MeteringUtils.defaultRegions()
        // The cancel request is built before exposureLocked is cleared, so it still carries the
        // current lock flag; only the following repeating request drops the lock.
        val config = buildConfig().apply {
            put(
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL
            )
        }
        submitConfigs(listOf(config))

        exposureLocked = false
        updateRepeatingRequest()

        // The event carries the default regions just restored, not the regions that were being
        // metered.
        eventDispatcher.offerEvent(CameraEvent.ExposureUnlocked(aeRegions))
    }

    /**
     * With both flags false, this still submits one plain request built from the current state.
     */
    override fun cancelAfAeTrigger(cancelAfTrigger: Boolean, cancelAePrecaptureTrigger: Boolean) {
        val config = buildConfig().apply {
            if (cancelAfTrigger) {
                put(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
                )
            }
            if (cancelAePrecaptureTrigger) {
                put(
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL
                )
            }
        }
        submitConfigs(listOf(config))
    }

    @VisibleForTesting
    fun unlockFocus() {
        handler.removeCallbacks(focusTimeoutTask)
        // The regions are reset before building, so the AF cancel request and the FocusUnlocked
        // event both use the default regions; focusLocked stays true until after the cancel is
        // submitted.
        afRegions = MeteringUtils.defaultRegions()
        val config = buildConfig().apply {
            put(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
            )
        }
        submitConfigs(listOf(config))

        focusLocked = false
        updateRepeatingRequest()

        eventDispatcher.offerEvent(CameraEvent.FocusUnlocked(afRegions))
    }

    override fun enableTorch(torch: Boolean) {
        torchOn = torch
        updateRepeatingRequest()
    }

    /**
     * Reads and resets exposureState here and the listener updates it on callback threads, so a
     * new expose() call restarts the sequence from a clean state.
     */
    override fun expose(expose: List<MeteringRectangle>) {
        // Let's cancel all previous callbacks if they haven't happened yet
        captureCallback.removeListener(exposureCallback)

        aeRegions = expose
        awbRegions = expose

        DLog.debug(TAG, "Setting new AE rectangle: $aeRegions")

        // When exposure was locked, the precapture is triggered once AE converges again.
        var precaptureRequested = exposureState == 3
        exposureState = 0
        exposureLocked = false

        // Must be set before update repeating request
        val exposureListener = CaptureResultListener { captureResult ->
            (captureResult.get(CaptureResult.CONTROL_AE_STATE))?.let { aeState ->
                val converged = aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                // Deferred path: when the immediate trigger was skipped, the first CONVERGED
                // result fires the precapture instead, and the listener stays registered so it can
                // see that precapture complete.
                if (precaptureRequested && converged) {
                    precaptureRequested = false
                    triggerAePrecapture()
                    return@CaptureResultListener false
                }

                // Must wait precapture to converge before determining a new AE converged
                val validAe = listOf(
                    CaptureResult.CONTROL_AE_STATE_SEARCHING,
                    CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                ).contains(exposureState)

                // CONVERGED and LOCKED are reported only when the previous result was SEARCHING
                // or PRECAPTURE; CONVERGED also in the result of the precapture trigger itself,
                // which was requested with the new regions.
                val triggerResult = captureResult.request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER) ==
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START
                // Example: results SEARCHING then CONVERGED; the first sets exposureState to
                // SEARCHING and returns false, the second passes validAe and lands in the
                // converged branch.
                if (validAe || (converged && triggerResult)) {
                    when {
                        converged -> {
                            handler.removeCallbacks(exposureTimeoutTask)
                            eventDispatcher.offerEvent(
                                CameraEvent.ExposureConverged(
                                    aeRegions,
                                    Camera2TotalCaptureResult(captureResult)
                                )
                            )
                            // Locking AE after convergence keeps the found exposure in the
                            // repeating request until unlockExposure or the next expose call.
                            exposureLocked = true
                            updateRepeatingRequest()

                            // Returning true makes the dispatcher drop this listener after the
                            // current result.
                            return@CaptureResultListener true
                        }
                        // In the locked branch only the flag is set; no repeating-request update
                        // is sent from here.
                        aeState == CaptureResult.CONTROL_AE_STATE_LOCKED -> {
                            handler.removeCallbacks(exposureTimeoutTask)
                            exposureLocked = true
                            eventDispatcher.offerEvent(
                                CameraEvent.ExposureLocked(
                                    aeRegions,
                                    Camera2TotalCaptureResult(captureResult)
                                )
                            )

                            return@CaptureResultListener true
                        }
                    }
                }

                // Recording the state after the checks means every decision above compares the new
                // result with the previous one.
                if (exposureState != aeState) {
                    exposureState = aeState
                }
            }
            return@CaptureResultListener false
        }
        // Stored so the next expose call or the timeout task can remove this exact instance.
        exposureCallback = exposureListener

        // Add the listener interested to understanding exposure is locked
        captureCallback.addListener(exposureListener)

        // The new AE regions and the cleared lock must reach the repeating request before the
        // precapture trigger is submitted.
        updateRepeatingRequest()
        if (precaptureRequested.not()) {
            triggerAePrecapture()
        }
        // Armed after the trigger; a convergence or lock in the listener removes it, otherwise
        // exposureTimeoutTask unlocks after exposureTimeoutMs.
        handler.postDelayed(exposureTimeoutTask, exposureTimeoutMs)
    }

    override fun focus(focus: List<MeteringRectangle>) {
        // Let's cancel all previous callbacks if they haven't happened yet
        captureCallback.removeListener(focusCallback)

        afRegions = focus
        DLog.debug(TAG, "Setting new AF rectangle: $afRegions")
        focusState = 0
        // Setting the lock before updating the repeating request switches AF from continuous video
        // to AUTO, the mode in which the trigger below performs a single scan.
        focusLocked = true

        // Listener that reports when focus is locked
        val focusListener = CaptureResultListener { captureResult ->
            (captureResult.get(CaptureResult.CONTROL_AF_STATE))?.let { afState ->
                if (focusState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                    // Only a transition out of ACTIVE_SCAN counts, so a FOCUSED_LOCKED state left
                    // over from an earlier scan cannot complete this request.
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        handler.removeCallbacks(focusTimeoutTask)
                        val captureRequest = Camera2TotalCaptureResult(captureResult)
                        eventDispatcher.offerEvent(
                            CameraEvent.FocusLocked(
                                afRegions,
                                captureRequest
                            )
                        )
                        return@CaptureResultListener true
                    } else
                        if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                            eventDispatcher.offerEvent(
                                CameraEvent.FocusUnableToLock(afRegions, Camera2TotalCaptureResult(captureResult))
                            )
                            return@CaptureResultListener true
                        }
                }

                if (focusState != afState) {
                    focusState = afState
                }
            }
            return@CaptureResultListener false
        }
        focusCallback = focusListener

        // Add the listener interested to understanding focus is locked
        captureCallback.addListener(focusListener)

        updateRepeatingRequest()
        // The trigger is sent as a one-shot request; the repeating request keeps TRIGGER_IDLE from
        // buildConfig, so the scan starts only once.
        triggerAf()

        handler.postDelayed(focusTimeoutTask, focusTimeoutMs)
    }

    override val isFocusLocked get() = focusLocked

    override val isTorchOn get() = torchOn

    /**
     * The builder's config is replaced at once on the caller's thread, but build() runs later
     * inside the launched block, so rapid calls submit whatever the builder holds when each block
     * runs.
     */
    fun updateRepeatingRequest() {
        sessionConfigBuilder.config = buildConfig()
        launch(SingleThreadDispatcher.dispatcher) {
            controlListenerRef.get()?.submitSessionConfig(sessionConfigBuilder.build())
        }
    }

    /**
     * Returning true tells CaptureResultDispatcher that the listener is finished and should be
     * removed.
     */
    internal fun interface CaptureResultListener {
        fun onResult(captureResult: TotalCaptureResult): Boolean
    }

    /**
     * Fans each completed capture result out to the currently registered listeners and removes
     * those that report completion.
     */
    internal class CaptureResultDispatcher : CameraCaptureSession.CaptureCallback() {
        private val listeners = HashSet<CaptureResultListener>()

        fun addListener(captureResult: CaptureResultListener) {
            synchronized(listeners) { listeners.add(captureResult) }
        }

        fun removeListener(captureResult: CaptureResultListener?) {
            if (captureResult != null) synchronized(listeners) { listeners.remove(captureResult) }
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            // Copies the set under the lock and calls listeners outside it, so a listener can add
            // or remove listeners without deadlocking or hitting a concurrent-modification error.
            val copiedListeners = synchronized(listeners) {
                if (listeners.isEmpty()) return
                HashSet<CaptureResultListener>(listeners)
            }
            val toRemove = HashSet<CaptureResultListener>()
            for (listener in copiedListeners) {
                if (listener.onResult(result)) {
                    toRemove.add(listener)
                }
            }
            // Removal happens after the loop, so a listener returning true still sees this one
            // result but no later ones.
            if (toRemove.isNotEmpty()) synchronized(listeners) { listeners.removeAll(toRemove) }
        }
    }

    override fun onEvent(event: Event) {
        // Routes control events to the matching setters; event types not listed are ignored.
        when (event) {
            is CameraControlEvent.EnabledEvent ->
                enableTorch(event.enabled)
            is CameraControlEvent.CropEvent ->
                setCropRegion(event.crop)
            is CameraControlEvent.FocalLengthEvent ->
                setFocalLength(event.focalLength)
            is CameraControlEvent.FocusRegionsEvent ->
                focus(event.focus)
            is CameraControlEvent.ResetEvent ->
                unlockFocus()
            is CameraControlEvent.ExposureRegionsEvent ->
                expose(event.expose)
            is CameraControlEvent.CancelEvent ->
                unlockExposure()
            is CameraControlEvent.WhiteBalanceEvent ->
                whiteBalance(event.wb, event.point)
            is CameraControlEvent.ExposureCompensationEvent -> {
                exposureCompensation = event.compensation
                updateRepeatingRequest()
            }
            is CameraControlEvent.CustomConfigEvent -> {
                if (event.singleConfig.isNotEmpty()) {
                    // One-shot configs are sent before the repeating override changes, so each one
                    // is built on top of the previous camera2Config.
                    submitConfigs(event.singleConfig.apply())
                }
                // Cleared even when customConfig is null, so earlier overrides leave the
                // repeating request at once.
                camera2Config.clear()
                event.customConfig?.let { camera2Config.apply(it) }
                updateRepeatingRequest()
            }
            is CameraControlEvent.RepeatingConfigEvent -> {
                if (event.singleConfig.isNotEmpty()) {
                    submitConfigs(event.singleConfig.apply())
                }
                // Repeating custom configs go straight to the listener; camera2Config is left
                // untouched, so later rebuilds of the repeating request do not include them.
                controlListenerRef.get()?.submitRepeatingConfigs(event.repeatingCustomConfig.apply())
            }
            else -> {
            }
        }
    }

    override fun setCropRegion(crop: Rect) {
        cropRegion = crop
        updateRepeatingRequest()
    }

    override fun setFocalLength(focalLength: Float?) {
        this.focalLength = focalLength
        updateRepeatingRequest()
    }

    /**
     * Like triggerAf, this sends the START trigger once; later repeating requests carry no
     * precapture key.
     */
    override fun triggerAePrecapture() {
        val config = buildConfig().apply {
            put(
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START
            )
        }
        submitConfigs(listOf(config))
    }

    override fun triggerAf() {
        val config = buildConfig().apply {
            put(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START
            )
        }
        submitConfigs(listOf(config))
    }

    override fun whiteBalance(
        adjustedWhiteBalance: Pair<ColorSpaceTransform, RggbChannelVector>?,
        point: PointF?
    ) {
        this.whiteBalance = adjustedWhiteBalance
        updateRepeatingRequest()

        // The repeating request is updated whether or not a point is given; only the event depends
        // on the point.
        if (point != null) {
            eventDispatcher.offerEvent(
                CameraEvent.WhiteBalanceSet(
                    point
                )
            )
        }
    }

    /**
     * Runs unlockFocus first, so the repeating request returns to continuous AF before the timeout
     * event is sent.
     */
    private val focusTimeoutTask = Runnable {
        unlockFocus()
        captureCallback.removeListener(focusCallback)
        // Reports a timeout only when the last recorded AF state was ACTIVE_SCAN, meaning the scan
        // had started but never reached a final state.
        if (focusState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
            eventDispatcher.offerEvent(CameraEvent.FocusTimeout(afRegions))
        }
    }

    private val exposureTimeoutTask = Runnable {
        unlockExposure()
        captureCallback.removeListener(exposureCallback)
        // Reports a timeout only when AE was still SEARCHING; other unfinished states end silently
        // after the unlock.
        if (exposureState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
            eventDispatcher.offerEvent(CameraEvent.ExposureTimeout(aeRegions))
        }
    }

    companion object {
        /**
         * Focus and exposure each wait at most 5000 ms for a final state before their timeout task
         * runs.
         */
        private const val FOCUS_TIMEOUT_MS = 5000L

        private const val EXPOSURE_TIMEOUT_MS = 5000L

        const val TAG = "Camera2CameraControl"

        /**
         * Getters expose the timeouts to tests while the constants stay private.
         */
        @VisibleForTesting
        val focusTimeoutMs: Long
            get() = FOCUS_TIMEOUT_MS

        @VisibleForTesting
        val exposureTimeoutMs: Long
            get() = EXPOSURE_TIMEOUT_MS
    }
}
