/*
 * Drives one Camera2 device through a state machine, open, configure a capture session, close,
 * reopen and release, held in an atomic reference and mirrored to LiveData. Public calls such as
 * open, close, release and the submit methods mostly post their work to a single-thread
 * dispatcher. The framework's CameraDevice callbacks in DeviceStateCallback finish each
 * transition: a close request only sets CLOSING, and the later onClosed decides whether to return
 * to INITIALIZED, reopen or end as RELEASED. Every session built here merges a replaceable base
 * builder with an extra builder shared with the camera control and image producer. On each reset
 * the capture session is swapped for a fresh one that carries over its repeating configs.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.Camera
import com.beltevik.sdk.camerax.camera.CameraControl
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.exceptions.CameraInfoUnavailableException
import com.beltevik.sdk.camerax.camera2.Camera2CameraControl
import com.beltevik.sdk.camerax.camera2.Camera2CameraInfo
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2SessionConfig
import com.beltevik.sdk.camerax.capture.executor.SingleThreadDispatcher
import com.beltevik.sdk.camerax.deliverEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.utils.ResourceHolder
import com.beltevik.sdk.camerax.status.StatusReporter
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.coroutines.AppCoroutineScope
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

@RestrictTo(RestrictTo.Scope.LIBRARY)
class Camera2CameraImpl(
    private val cameraId: String,
    private val cameraManager: CameraManager,
    private val eventDispatcher: Dispatcher<Event>,
    override val lifecycleController: LifecycleController
) : Camera, EventListener {
    /**
     * Replaced by a new instance in resetCaptureSession, so other objects must not keep their own
     * reference to an old one.
     */
    private var captureSession: CaptureSession
    private var cameraInfoBacking: Camera2CameraInfo? = null
    /**
     * Created on first read and then cached. The init block reads it when building cameraControl,
     * so the backing field is filled before any open or close call, and a
     * CameraInfoUnavailableException thrown here makes construction fail.
     */
    override val cameraInfo: Camera2CameraInfo
        @Throws(CameraInfoUnavailableException::class)
        get() {
            val ref = cameraInfoBacking ?: Camera2CameraInfo(cameraManager, cameraId)
            cameraInfoBacking = ref
            return ref
        }
    /**
     * Set only in onOpened and cleared whenever the device is closed, so a null value means no
     * open device to configure.
     */
    private var cameraDevice: CameraDevice? = null
    private var handler: Handler
    /**
     * Base session settings, swapped out by configure(); onOpened and configureSession read
     * whichever builder is current at that moment.
     */
    private var sessionConfigBuilder = Camera2SessionConfig.Builder()
    /**
     * Handed to the camera control and the image producer, and merged into every session config
     * built here, so their additions reach each new session.
     */
    private val extraConfigBuilder = Camera2SessionConfig.Builder()
    private var resourceHolder = ResourceHolder()
    private var sessionManager: Camera2ImageProducer? = null
    private val handlerThread = CameraHandlerThread("Camera2HandlerThread")
    /**
     * Authoritative state. Decisions read this reference, not the LiveData, because postValue
     * updates the LiveData only later on the main thread.
     */
    private val stateRef = AtomicReference(Camera.CameraState.UNINITIALIZED)
    private val mutableStateLiveData: MutableLiveData<Camera.CameraState> = MutableLiveData()
    override val cameraControl: CameraControl

    /**
     * Writes the atomic state at once and posts the same value to observers. If several states are
     * posted before the main thread runs, LiveData observers may see only the last one.
     */
    private fun setState(state: Camera.CameraState) {
        stateRef.set(state)
        mutableStateLiveData.postValue(state)
    }

    init {
        // The thread must be started before its looper can back the Handler on the next line.
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        captureSession = CaptureSession(
            resourceHolder, handler, eventDispatcher,
            lifecycleController
        )
        cameraControl = Camera2CameraControl(
            resourceHolder, handler, this,
            extraConfigBuilder, eventDispatcher,
            lifecycleController,
            cameraInfo
        )
        // Creates the image producer eagerly. Later calls reuse it until onClosed or release drops
        // it.
        getSessionManager()
        setState(Camera.CameraState.INITIALIZED)
    }

    /**
     * Framework callbacks for one open attempt; each call to openCamera creates a new instance.
     * Each callback reads the current state to decide whether the device is kept, closed, reopened
     * or released.
     */
    inner class DeviceStateCallback(cameraHandlerThread: HandlerThread) :
        CameraDevice.StateCallback() {
        /**
         * Weak references let the final cleanup in onClosed run without this callback keeping the
         * thread or holder alive.
         */
        private val handlerThreadRef: WeakReference<HandlerThread?> =
            WeakReference(cameraHandlerThread)
        private val resourceHolderRef: WeakReference<ResourceHolder?> =
            WeakReference(resourceHolder)

        private fun errorName(errorCode: Int): String {
            return when (errorCode) {
                ERROR_CAMERA_DEVICE -> "ERROR_CAMERA_DEVICE"
                ERROR_CAMERA_DISABLED -> "ERROR_CAMERA_DISABLED"
                ERROR_CAMERA_IN_USE -> "ERROR_CAMERA_IN_USE"
                ERROR_CAMERA_SERVICE -> "ERROR_CAMERA_SERVICE"
                ERROR_MAX_CAMERAS_IN_USE -> "ERROR_MAX_CAMERAS_IN_USE"
                else -> "UNKNOWN ERROR"
            }
        }

        /**
         * Sets only the state. The reopen itself happens in onClosed, which sees REOPENING after
         * the device finishes closing and calls openCamera.
         */
        private fun reopenCamera() {
            setState(Camera.CameraState.REOPENING)
        }

        /**
         * an open error has happened. this should generally be a reopen
         */
        private fun handleOpenError(cameraDevice: CameraDevice, error: Int) {
            // Example: ERROR_CAMERA_IN_USE while OPENING sets REOPENING and closes the device,
            // then onClosed moves to OPENING and calls openCamera again. Any other code sets
            // CLOSING, so onClosed returns to INITIALIZED.
            when (error) {
                ERROR_CAMERA_IN_USE, ERROR_MAX_CAMERAS_IN_USE, ERROR_CAMERA_DEVICE -> {
                    reopenCamera()
                    cameraDevice.close()
                }
                else -> {
                    DLog.error(
                        TAG,
                        "Error observed on open (or opening) camera device " + cameraDevice.id + ": " + errorName(
                            error
                        )
                    )
                    setState(Camera.CameraState.CLOSING)
                    cameraDevice.close()
                }
            }
        }

        override fun onOpened(cameraDevice: CameraDevice) {
            DLog.debug(TAG, "CameraDevice.onOpened(): " + cameraDevice.id)
            when (getState()) {
                // The device is kept only while an open is still wanted, and the session is
                // configured with the builders current at this point.
                Camera.CameraState.OPENING, Camera.CameraState.REOPENING -> {
                    setState(Camera.CameraState.OPENED)
                    this@Camera2CameraImpl.cameraDevice = cameraDevice
                    applySessionConfig()
                    configureSession()
                }
                // A close or release was requested while the open was pending, so the device is
                // closed at once and onClosed completes that transition.
                Camera.CameraState.CLOSING, Camera.CameraState.RELEASING -> {
                    cameraDevice.close()
                    this@Camera2CameraImpl.cameraDevice = null
                }
                else -> throw IllegalStateException("onOpened() should not be possible from state: ${getState()}")
            }
        }

        override fun onClosed(cameraDevice: CameraDevice) {
            DLog.debug(TAG, "CameraDevice.onClosed(): " + cameraDevice.id)
            // Session and image producer are torn down before the state changes, so a reopen
            // starts from a fresh session and a producer that getSessionManager recreates.
            captureSession.release()
            resetCaptureSession()
            sessionManager?.release()
            sessionManager = null
            when (getState()) {
                Camera.CameraState.CLOSING -> {
                    setState(Camera.CameraState.INITIALIZED)
                    this@Camera2CameraImpl.cameraDevice = null
                }
                Camera.CameraState.REOPENING -> {
                    setState(Camera.CameraState.OPENING)
                    openCamera()
                }
                Camera.CameraState.RELEASING -> {
                    setState(Camera.CameraState.RELEASED)
                    this@Camera2CameraImpl.cameraDevice = null
                }
                else -> throw CameraInfoUnavailableException(
                    "Camera closed while in state: ${
                        getState()
                    }"
                )
            }
            // Only the RELEASED path ends the handler thread and the resource holder; failures are
            // printed and do not stop the other step.
            if (getState() == Camera.CameraState.RELEASED) {
                try {
                    handlerThreadRef.get()?.quitSafely()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    resourceHolderRef.get()?.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            DLog.debug(TAG, "CameraDevice.onDisconnected(): " + cameraDevice.id)
            // The session is aborted, then a disconnect is treated as ERROR_CAMERA_IN_USE: while
            // OPENING it leads to a reopen, while OPENED to CLOSING and then INITIALIZED once
            // onClosed runs.
            captureSession.abort()
            onError(cameraDevice, ERROR_CAMERA_IN_USE)
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            DLog.error(TAG, "CameraDevice.onError(): " + cameraDevice.id + " with error: " + errorName(error))
            resetCaptureSession()
            when (getState()) {
                // With no open in progress the state stays or becomes INITIALIZED, and the device
                // is still closed below.
                Camera.CameraState.UNINITIALIZED, Camera.CameraState.INITIALIZED -> {
                    setState(Camera.CameraState.INITIALIZED)
                }
                Camera.CameraState.OPENING -> {
                    handleOpenError(cameraDevice, error)
                    // Returns early because handleOpenError already closes the device and sets the
                    // state.
                    return
                }
                Camera.CameraState.OPENED, Camera.CameraState.REOPENING ->
                    setState(Camera.CameraState.CLOSING)
                // Keeps RELEASING, so the close below leads onClosed to RELEASED.
                Camera.CameraState.RELEASING -> Unit
                else -> throw IllegalStateException("onError() should not be possible from state: ${getState()}")
            }
            cameraDevice.close()
            this@Camera2CameraImpl.cameraDevice = null
        }
    }

    /**
     * Reports the close only when camera info was created, then closes the device; the CLOSING or
     * RELEASING state set by the caller decides what onClosed does.
     */
    private fun releaseDevice() {
        cameraInfoBacking?.also {
            StatusReporter.reportCameraClosed(it.lensFacing)
        }
        cameraDevice?.close()
        cameraDevice = null
    }

    /**
     * From OPENED, configures a throwaway preview session on a single texture-backed surface and
     * lets its callbacks close the device. Configured sessions are closed at once; the session's
     * onClosed, a failed configure or a CameraAccessException each close the device and free the
     * surface and texture. While an open is pending, only CLOSING is set so onOpened closes the
     * device.
     */
    private fun configAndClose() {
        when (getState()) {
            Camera.CameraState.OPENED -> {
                setState(Camera.CameraState.CLOSING)
                resetCaptureSession()
                // CLOSING is already set here, so without a device nothing further runs.
                val cameraDevice = cameraDevice ?: return
                val stTexture = SurfaceTexture(0).apply {
                    setDefaultBufferSize(640, 480)
                }
                val surface = Surface(stTexture)
                val releaser = SurfaceReleaser(surface, stTexture)
                val tempConfigBuilder = Camera2SessionConfig.Builder().apply {
                    outputConfigs.add(
                        Camera2OutputConfig().apply {
                            surfaces.add(surface)
                        }
                    )
                    template = CameraDevice.TEMPLATE_PREVIEW
                    sessionStateCallbacks.add(object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            session.close()
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            releaseDevice()
                            releaser.run()
                        }

                        override fun onClosed(session: CameraCaptureSession) {
                            releaseDevice()
                            releaser.run()
                        }
                    })
                }
                try {
                    DLog.debug(TAG, "Start configAndClose.")
                    CaptureSession(
                        resourceHolder, handler, eventDispatcher,
                        lifecycleController
                    ).configure(tempConfigBuilder.build(), cameraDevice)
                } catch (e: CameraAccessException) {
                    DLog.debug(TAG, "Unable to configure camera $cameraId due to ${e.message}")
                    releaseDevice()
                    releaser.run()
                }
            }
            Camera.CameraState.OPENING, Camera.CameraState.REOPENING ->
                setState(Camera.CameraState.CLOSING)
            else -> DLog.debug(TAG, "configAndClose() ignored due to being in state: ${getState()}")
        }
    }

    private fun createStateCallback(): CameraDevice.StateCallback {
        return DeviceStateCallback(handlerThread)
    }

    /**
     * Returns the cached producer or builds one with the extra builder and camera info, then
     * caches it; onClosed and release set the cache to null so the next call builds a new one.
     */
    private fun getSessionManager(): Camera2ImageProducer {
        return sessionManager ?: Camera2ImageProducer(
            eventDispatcher,
            lifecycleController,
            extraConfigBuilder, cameraInfo
        )
            .also { sessionManager = it }
    }

    /**
     * Catches exceptions escaping the looper and logs them instead of letting the thread die with
     * an uncaught exception.
     */
    private class CameraHandlerThread(name: String) : HandlerThread(name) {
        override fun run() {
            try {
                super.run()
            } catch (e: Exception) {
                DLog.debug(TAG, "Issue during execution on Handler", e)
            }
        }
    }

    /**
     * Releases the surface before its texture; configAndClose runs it on each path that ends the
     * throwaway session.
     */
    private class SurfaceReleaser(private val surface: Surface, private val texture: SurfaceTexture) : Runnable {
        override fun run() {
            surface.release()
            texture.release()
        }
    }

    private fun getState() = stateRef.get()

    val stateLiveData: LiveData<Camera.CameraState>
        get() {
            return mutableStateLiveData
        }

    /**
     * Reads cameraDevice, so it is called after onOpened stores the device.
     */
    private fun applySessionConfig() {
        captureSession.submitSessionConfig(
            Camera2SessionConfig.merge(
                sessionConfigBuilder.build(),
                extraConfigBuilder.build()
            )
        )
        AudioRestrictionHelper.setAudioRestriction(
            cameraDevice,
            sessionConfigBuilder.audioRestriction
        )
    }

    /**
     * Runs open(), then applies and configures the session only if the state reads OPENED at that
     * check; otherwise onOpened does both once the device arrives.
     */
    fun openAndConfigure() {
        launch(SingleThreadDispatcher.dispatcher) {
            open()
            if (getState() == Camera.CameraState.OPENED) {
                applySessionConfig()
                configureSession()
            }
        }
    }

    /**
     * OPENING is set before the request so that onOpened and onError, which read the state, see
     * it.
     */
    @SuppressLint("MissingPermission")
    fun openCamera() {
        setState(Camera.CameraState.OPENING)
        DLog.debug(TAG, "Opening camera: $cameraId")
        try {
            // From API P the executor overload is used, with the resource holder as executor;
            // older versions deliver callbacks on the handler thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cameraManager.openCamera(
                    cameraId, resourceHolder,
                    createStateCallback()
                )
            } else {
                cameraManager.openCamera(cameraId, createStateCallback(), handler)
            }
        } catch (e: Exception) {
            DLog.error(TAG, "Unable to open camera $cameraId due to ${e.message}")
            // A request that throws never gets a device callback, so the state goes back to
            // INITIALIZED here.
            setState(Camera.CameraState.INITIALIZED)
            return
        }
        cameraInfoBacking?.also {
            StatusReporter.reportCameraOpened(it.lensFacing)
        }
    }



    // Stores the new builder and reconfigures the session if the camera is open.
    fun configure(sessionConfigBuilder: Camera2SessionConfig.Builder) {
        // The new builder is kept even when the camera is not open, so the next onOpened uses it.
        this.sessionConfigBuilder = sessionConfigBuilder
        when (getState()) {
            Camera.CameraState.OPENED -> {
                configureSession()
            }
            else -> DLog.debug(TAG, "configure() no action due to being in state: ${getState()}")
        }
    }





    /**
     * Resets the session first, then sends only the base config to the image producer's outputs,
     * while the capture session gets base and extra merged. The device is copied to a local so the
     * coroutine uses the device seen at this point.
     */
    fun configureSession() {
        resetCaptureSession()
        val cameraDevice = cameraDevice
        if (cameraDevice == null) {
            DLog.debug(TAG, "CameraDevice is null")
            return
        }
        getSessionManager().configureOutputs(sessionConfigBuilder.build())
        launch(SingleThreadDispatcher.dispatcher) {
            try {
                captureSession.configure(
                    Camera2SessionConfig.merge(
                        sessionConfigBuilder.build(),
                        extraConfigBuilder.build()
                    ), cameraDevice
                )
            } catch (e: CameraAccessException) {
                DLog.debug(TAG, "Unable to configure camera $cameraId due to ${e.message}")
            }
        }
    }

    /**
     * Camera info that cannot be read counts as not legacy. Example: a LEGACY device on API N to P
     * inclusive goes through configAndClose; any other case does a plain close.
     */
    fun checkLegacyDevice() {
        AppCoroutineScope.launch(SingleThreadDispatcher.dispatcher) {
            val legacy = try {
                cameraInfo.supportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            } catch (e: CameraInfoUnavailableException) {
                DLog.warn(TAG, "Check legacy device failed.", e)
                false
            }
            val sdk = Build.VERSION.SDK_INT
            if (Build.VERSION_CODES.N <= sdk && Build.VERSION_CODES.P >= sdk && legacy) {
                configAndClose()
            } else {
                close()
            }
        }
    }

    /**
     * Repeating configs are read from the old session before it is dropped and resubmitted to the
     * new one, unless the new session reports CLOSED or the camera is RELEASED.
     */
    fun resetCaptureSession() {
        DLog.debug(TAG, "Closing Capture Session")
        sessionManager?.closeReaders()
        captureSession.close()
        val repeatingConfigs = captureSession.getRepeatingConfigs()
        captureSession = CaptureSession(
            resourceHolder, handler, eventDispatcher,
            lifecycleController
        )
        captureSession.submitSessionConfig(
            Camera2SessionConfig.merge(
                sessionConfigBuilder.build(),
                extraConfigBuilder.build()
            )
        )
        if (captureSession.getState() != CaptureSession.CameraState.CLOSED &&
            getState() != Camera.CameraState.RELEASED) {
            captureSession.submitCaptureConfigs(repeatingConfigs)
        }
    }

    /**
     * Passes each event to the control, the current capture session and the image producer,
     * building the producer if it was dropped.
     */
    override fun onEvent(event: Event) {
        cameraControl.deliverEvent(event)
        captureSession.deliverEvent(event)
        getSessionManager().deliverEvent(event)
    }

    /**
     * Merges the given config with the base builder and submits it directly, without going through
     * the dispatcher.
     */
    override fun submitSessionConfig(sessionConfig: Camera2SessionConfig) {
        captureSession.submitSessionConfig(
                Camera2SessionConfig.merge(
                    sessionConfigBuilder.build(),
                    sessionConfig
                )
        )
    }

    override fun submitCaptureConfigs(captureConfigs: List<Config>) {
        issueCaptureRequests(captureConfigs)
    }

    /**
     * Posted to the dispatcher so it reaches whichever capture session is current when it runs.
     */
    override fun submitRepeatingConfigs(configs: List<Config>) {
        launch(SingleThreadDispatcher.dispatcher) {
            captureSession.submitRepeatingConfigs(configs)
        }
    }

    override fun open() {
        launch(SingleThreadDispatcher.dispatcher) {
            when (getState()) {
                Camera.CameraState.INITIALIZED -> openCamera()
                // Marks a reopen; onClosed then opens the device again once the pending close
                // finishes.
                Camera.CameraState.CLOSING -> setState(Camera.CameraState.REOPENING)
                else -> DLog.debug(TAG, "open() ignored due to being in state: ${getState()}")
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun issueCaptureRequests(configs: List<Config>) {
        launch(SingleThreadDispatcher.dispatcher) {
            DLog.debug(TAG, "issue capture request for camera $cameraId")
            captureSession.submitCaptureConfigs(configs)
        }
    }

    /**
     * From OPENED the device is closed and onClosed returns to INITIALIZED. While an open is
     * pending, CLOSING makes onOpened close the device when it arrives.
     */
    override fun close() {
        AppCoroutineScope.launch(SingleThreadDispatcher.dispatcher) {
            DLog.debug(TAG, "Closing camera: $cameraId")
            when (getState()) {
                Camera.CameraState.OPENED -> {
                    setState(Camera.CameraState.CLOSING)
                    releaseDevice()
                }
                Camera.CameraState.OPENING, Camera.CameraState.REOPENING ->
                    setState(Camera.CameraState.CLOSING)
                else -> DLog.debug(TAG, "close() ignored due to being in state: ${getState()}")
            }
        }
    }

    /**
     * From OPENED, the device is closed and onClosed later moves the state to RELEASED and quits
     * the handler thread. From INITIALIZED the state is RELEASED at once.
     */
    override fun release() {
        AppCoroutineScope.launch(SingleThreadDispatcher.dispatcher) {
            when (getState()) {
                Camera.CameraState.INITIALIZED -> {
                    // No device callback follows, so the handler thread and resource holder end here.
                    setState(Camera.CameraState.RELEASED)
                    handlerThread.quitSafely()
                    resourceHolder.release()
                }
                Camera.CameraState.OPENED -> {
                    setState(Camera.CameraState.RELEASING)
                    // Checked before the close so the image producer is released only when a
                    // device was actually open.
                    val hadDevice = cameraDevice != null
                    cameraDevice?.close()
                    captureSession.stopRepeating()
                    if (hadDevice) {
                        sessionManager?.release()
                        sessionManager = null
                    }
                }
                // A pending open or close finishes in onOpened or onClosed, which see RELEASING
                // and end in RELEASED.
                Camera.CameraState.OPENING, Camera.CameraState.REOPENING,
                Camera.CameraState.CLOSING -> setState(Camera.CameraState.RELEASING)
                else -> DLog.debug(TAG, "release() ignored due to being in state: ${getState()}")
            }
        }
    }

    companion object {
        private const val TAG = "Camera"
    }
}
