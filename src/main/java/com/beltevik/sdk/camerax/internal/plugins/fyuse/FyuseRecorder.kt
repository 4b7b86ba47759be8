/*
 * Owns at most one FyuseRecorder2 session and the settings used to build it. setMetaData must be
 * called before startRecording, which checks the target directory and free space, then builds a
 * session under a mutex from the current settings and starts the light sensor controller. That
 * controller's rotation updates go to whichever session is current. Frames reach the session only
 * while it is recording, while sensor events go to any stored session. stopRecording halts the
 * session and the sensor controller, and release drops the session.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import android.annotation.SuppressLint

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.captureevents.CameraInfoEvent
import com.beltevik.sdk.camerax.frame.FrameListener
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.imu.LightSensorController
import com.beltevik.sdk.camerax.internal.utils.FrameQueue
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.offerEvent
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.FyuseCameraFrame
import com.beltevik.sdk.common.ext.internal.ArFrameMap
import com.beltevik.sdk.common.ext.internal.FrameObjectPool
import com.beltevik.sdk.common.ext.internal.compute.ImageProvider
import com.beltevik.sdk.common.ext.internal.compute.ProcessingCallback
import com.beltevik.sdk.common.ext.internal.listener.MotionListener
import com.beltevik.sdk.common.internal.AuthManager

import beltevik.vislib.SensorEvent

import java.io.File

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class FyuseRecorder(
    val eventDispatcher: Dispatcher<Event>,
    val lifecycleController: LifecycleController,
) {

    var enabled: Boolean = false

    /**
     * Replaced on every start attempt made while not recording, including failed ones, and cleared
     * only by release.
     */
    private var session: FyuseRecorder2? = null

    private var metaData: CameraInfoEvent? = null

    var resolution: ImageResolution? = null

    var imageProvider: ProcessingCallback? = null
        set(value) {
            // Setting an ImageProvider overwrites any resolution set earlier, while setting null
            // or another ProcessingCallback leaves resolution as it was.
            if (value is ImageProvider) {
                resolution = value.processor
            }
            field = value
        }
    var frameSource: FrameListener? = null

    /**
     * Also resizes the shared frame pool to the actual capture size, so frames can be pooled at
     * the dimensions the camera delivers.
     */
    fun setMetaData(metaData: CameraInfoEvent): FyuseRecorder {
        this.metaData = metaData

        FrameObjectPool.getInstance().run {
            adjustForFrameSize(
                metaData.actualCaptureSize.width,
                metaData.actualCaptureSize.height,
            )
        }
        return this
    }

    var extraTags: Array<String>? = null

    /**
     * A hash set, so adding the same listener twice keeps one entry; each new session receives it
     * as frameObservers.
     */
    private var listeners: MutableSet<MotionListener> = hashSetOf()

    fun addListener(internalCameraProcessorListener: MotionListener): FyuseRecorder {
        listeners.add(internalCameraProcessorListener)
        return this
    }

    @SuppressLint("UsableSpace")
    suspend fun startRecording(openGLCommandQueue: FrameQueue, targetFile: File?): Boolean {
        val finalMetaData = metaData

        // Unlike the other failures below, this path returns false without offering a
        // capture-failed event.
        if (finalMetaData == null) {
            DLog.e(TAG, "The metaData has to be set!")
            return false
        }
        val directory = targetFile?.parentFile

        directory?.mkdirs()

        // mkdirs' result is ignored and existence decides. For example, a parent that still does
        // not exist is rejected, and so is one with fewer than 200 * 1024 * 1024 = 209,715,200
        // usable bytes; each rejection offers an event and returns false.
        if (targetFile == null || directory == null || directory.exists().not()) {
            DLog.error(TAG, "Recording path does not exist.")
            eventDispatcher.offerEvent(
                CameraRecordingEvent.CaptureEvent(
                    CaptureEvent.captureFailed(
                        "CAPTURE_FAILED. Target directory not writeable.",
                    ),
                ),
            )
            return false
        } else if (directory.usableSpace < 200 * 1024 * 1024) {
            // The minimum amount of space available to begin recording
            DLog.error(TAG, "Not enough available storage space to start recording.")
            eventDispatcher.offerEvent(
                CameraRecordingEvent.CaptureEvent(
                    CaptureEvent.captureFailed(
                        "CAPTURE_FAILED. Not enough available storage space.",
                    ),
                ),
            )
            return false
        }

        AuthManager.getInstance().checkLicense()

        // The mutex serializes concurrent starts, so only one caller can build and install a
        // session at a time.
        val recorderStarted = recordingLock.withLock {
            if (session?.recording != true) {
                FyuseCounters.startAttempts.incrementAndGet()
                // prepare the encoder
                FyuseRecorder2(
                    eventDispatcher,
                    lifecycleController,
                    targetFile,
                    openGLCommandQueue,
                    finalMetaData,
                    enabled,
                    recordingMode,
                    resolution,
                ).also {
                    it.frameObservers = listeners
                    it.computeTask = imageProvider
                    it.frameListener = frameSource
                    it.extraTags = extraTags ?: emptyArray()
                    it.validationFailed = active
                }.also {
                    session = it
                }.let {
                    // The sensor controller starts only when the new session starts, and a session
                    // that fails to start still stays stored.
                    if (it.recording.not() && it.startRecording()) {
                        imuController.start()
                        true
                    } else {
                        false
                    }
                }
            } else {
                DLog.e(TAG, "Already recording!")
                // withLock is inline, so this returns true from startRecording itself and skips
                // the failure event below.
                return true
            }
        }

        return if (recorderStarted) {
            true
        } else {
            eventDispatcher.offerEvent(
                CameraRecordingEvent.CaptureEvent(
                    CaptureEvent.captureFailed(
                        "CAPTURE_FAILED. Could not start recording.",
                    ),
                ),
            )
            false
        }
    }

    private var active: Boolean = false
    suspend fun submitFrame(frame: FyuseCameraFrame): Boolean {
        // Returns false after passing the frame to a recording session, and true when there is no
        // session or it is not recording.
        return session?.takeIf {
            it.recording
        }?.run {
            updateDepthData(frame)
            return false
        } ?: true
    }

    suspend fun stopRecording(reason: String) {
        session?.takeIf {
            it.recording
        }?.stopRecording(reason)
        // Runs even when nothing is recording, so the sensor controller always stops.
        imuController.stop()
    }

    suspend fun stopRecordingByUser() = stopRecording("User initiated")

    fun pushSensorEvents(sensorEvents: List<SensorEvent>) {
        session?.processSensorEvents(sensorEvents)
    }

    fun offerFrame(frame: ArFrameMap, sequenceId: Long): Boolean {
        // The sequenceId is not forwarded; true is returned when no session is recording.
        return session?.takeIf {
            it.recording
        }?.offerFrame(frame) ?: true
    }

    fun isRecording(): Boolean {
        return session?.recording ?: false
    }

    private val imuController = LightSensorController()
    private val recordingLock = Mutex()

    init {
        // This init block runs after imuController is initialized because that property is
        // declared above it.
        imuController.listener = { rotation -> session?.rotation = rotation }
    }

    var recordingMode: FyuseRecordingMode = FyuseRecordingMode.MANUAL
        set(value) {
            // The mode is read when startRecording builds a session. An unlicensed choice falls
            // back to MANUAL: TURNTABLE without the "turn" feature stores MANUAL and logs, while
            // STAB3D needs either "car" or "portrait".
            val isAllowed: Boolean = when (value) {
                FyuseRecordingMode.PORTRAIT -> AuthManager.getInstance().isFeatureEnabled("portrait")
                FyuseRecordingMode.TURNTABLE -> AuthManager.getInstance().isFeatureEnabled("turn")
                FyuseRecordingMode.CARV2 -> AuthManager.getInstance().isFeatureEnabled("car")
                FyuseRecordingMode.PERSONV2 -> AuthManager.getInstance().isFeatureEnabled("portrait")
                FyuseRecordingMode.STAB3D -> AuthManager.getInstance().isFeatureEnabled("car") || AuthManager.getInstance().isFeatureEnabled("portrait")
                FyuseRecordingMode.MANUAL -> true
                else -> false
            }
            if (isAllowed) {
                field = value
            } else {
                field = FyuseRecordingMode.MANUAL
                DLog.e(TAG, "setRecordingMode $value mode is not enabled. Using MANUAL instead.")
            }
        }

    fun release() {
        // Metadata, resolution, listeners, tags and mode survive release, so a later
        // startRecording reuses them.
        session?.release()
        session = null
        imuController.close()
        imageProvider = null
        frameSource = null
    }

    private companion object {
        @Suppress("Deprecation")
        private val TAG = FyuseRecorder::class.java.simpleName
    }
}
