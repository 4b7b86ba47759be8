/*
 * Records one capture into a fyuse workspace: startRecording creates the workspace and MPEG
 * encoder, builds the native recording logic and starts a consumer loop over a two-slot frame
 * channel fed by offerFrame. The loop hands frames one by one to handleFrame, which runs the logic
 * on the OpenGL queue's dispatcher, turns its result into hints, drop counts and stop decisions,
 * then chains a writeFrame job that queues the frame to the encoder and keeps its per-frame
 * information. IMU batches enter through processSensorEvents and run on a private single-thread
 * dispatcher. Stop paths call stopRecording, directly or through logStopReason, and it calls
 * finalizeCapture to save or discard the fyuse, publish the outcome, then release and reset. The
 * recording and stopRequested flags gate every entry point, and stateMutex makes only the first
 * start or stop take effect.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import android.annotation.TargetApi
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.captureevents.CameraInfoEvent
import com.beltevik.sdk.camerax.frame.FrameListener
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.utils.CameraDataManager
import com.beltevik.sdk.camerax.internal.utils.FlagProperty
import com.beltevik.sdk.camerax.internal.utils.FrameQueue
import com.beltevik.sdk.camerax.internal.utils.FrameStats
import com.beltevik.sdk.camerax.internal.utils.MeteringUtils
import com.beltevik.sdk.camerax.internal.utils.ObservableProperty
import com.beltevik.sdk.camerax.internal.utils.TimeBase
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.status.StatusReporter
import com.beltevik.sdk.camerax.model.MotionHints
import com.beltevik.sdk.camerax.offerEvent
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.FyuseCameraFrame
import com.beltevik.sdk.common.ext.internal.ArFrameMap
import com.beltevik.sdk.common.ext.internal.compute.ProcessingCallback
import com.beltevik.sdk.common.ext.internal.encoder.FrameMPEGEncoder
import com.beltevik.sdk.common.ext.internal.listener.MotionListener
import com.beltevik.sdk.common.ext.internal.util.LatencyTracker
import com.beltevik.sdk.common.ext.util.NativeLoader
import com.beltevik.sdk.common.internal.device.DeviceCapabilities
import beltevik.vislib.FyuseFrameInformation
import beltevik.vislib.FyuseRecordingLogic
import beltevik.vislib.FyuseRecordingLogic.ProcessFrameResult
import beltevik.vislib.FyuseRecordingLogic.ProcessIMUResult
import beltevik.vislib.FyuseRecordingLogic.ValidationResult
import beltevik.vislib.MotionDirectionHint
import beltevik.vislib.SensorEvent
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.concurrent.Timing

/**
 * targetDirOrFile may be a directory or a file whose parent directory is used; saveAllFrames
 * becomes the logic's record_all_frames debug setting, and a null processingResolution makes
 * finalizeCapture describe the fyuse with the capture size instead.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class FyuseRecorder2 @TargetApi(21) constructor(
    private val eventDispatcher: Dispatcher<Event>,
    private val lifecycleController: LifecycleController,
    private val targetDirOrFile: File,
    private val providedOpenGLCommandQueue: FrameQueue,
    private val metaData: CameraInfoEvent,
    private val saveAllFrames: Boolean,
    private val recordingMode: FyuseRecordingMode,
    private val processingResolution: ImageResolution?
) {
    companion object {
        /**
         * Stored-frame ceiling: once the logic's stored_frame_counter reaches 1,000,000 the
         * capture stops as MaxFramesReached.
         */
        private const val MAX_FRAMES_DEFAULT = 1_000_000
        /**
         * With two frames already waiting, a third offer fails at once and that frame is dropped
         * rather than blocking the camera.
         */
        private const val CHANNEL_CAPACITY = 2
        private const val RETRY_DELAY_MS = 50L
        /**
         * Deadline measured from startTimeMillis: after 5,000 ms the encoder must be recording and
         * more than five frame infos must exist, or handleFrame stops the capture.
         */
        private const val ENCODER_TIMEOUT_MS = 5_000L

        init {
            // Runs once, when the class is first initialised, so the native library is loaded
            // before any FyuseRecordingLogic is built.
            NativeLoader.load()
        }

        val TAG: String = FyuseRecorder2::class.java.simpleName
    }

    /**
     * A single thread, so IMU batches launched by processSensorEvents run one after another in
     * submission order; it is closed in release.
     */
    private val ioDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Guards only the check-and-set of recording in startRecording and stopRecording, so of two
     * concurrent stops just one goes on to finalize.
     */
    private val stateMutex = Mutex()
    private val encoderMutex = Mutex()

    /**
     * True from a successful start until the first stopRecording; frame and sensor paths read it
     * without the lock.
     */
    var recording = false
        private set

    /**
     * Set synchronously by logStopReason so producers stop feeding frames before the asynchronous
     * stop has flipped recording.
     */
    private var stopRequested: Boolean = false

    /**
     * Set when stopRecording passes its guard and cleared by resetState; release skips its own
     * reset while it is set, because finalizeCapture resets afterwards.
     */
    private var captureStopped: Boolean = false

    private var startTimeMillis: Long = 0

    /**
     * True while the consumer loop is inside handleFrame; frames that arrive meanwhile are
     * released unprocessed.
     */
    private var processingFrame: Boolean = false

    private var writeJob: Deferred<Unit>? = null

    private var writeInProgress: Boolean = false

    /**
     * Executed when recording starts, with its failures only logged; stop(reason) is called on
     * stop and the reference is dropped in release.
     */
    var computeTask: ProcessingCallback? = null

    var frameListener: FrameListener? = null

    var frameObservers: Set<MotionListener>? = null
        set(value) {
            // Observers are stored behind an unmodifiable view and told about each frame the logic
            // drops.
            field = if (value != null) Collections.unmodifiableSet(value) else null
        }

    /**
     * Passed as validator_names only on devices that support car box detection, and always handed
     * to configureFyuse.
     */
    var extraTags: Array<String> = arrayOf()
    /**
     * Copied into every frame info written by writeFrame.
     */
    var rotation: Float = 0f

    // When the capture stops because validation failed, this decides whether the fyuse is still kept
    var validationFailed = false

    /**
     * The latest writeFrame job; handleFrame awaits it before launching the next, so frames are
     * written in arrival order, one at a time.
     */
    private var processJob: Deferred<Unit>? = null
    private var frameConsumerJob: Deferred<Unit>? = null

    private val frameChannel = Channel<ArFrameMap>(CHANNEL_CAPACITY)

    /**
     * Owns the workspace, metadata and output files; released by resetState and by the failure
     * branches of finalizeCapture.
     */
    private var dataManager = CameraDataManager(targetDirOrFile)

    val frameRate = metaData.cameraFrameRate
    private val captureSize = metaData.actualCaptureSize

    /**
     * -1.0 means not yet read; the first written frame supplies both rolling shutter skew and
     * horizontal field of view.
     */
    private var rollingShutterSkew = -1.0
    private var horizontalFov = -1.0

    /**
     * A retained depth frame held until replaced by updateDepthData or released in
     * finalizeCapture.
     */
    private var depthFrame: FyuseCameraFrame? = null
    /**
     * Counts non-null IMU results and goes into the fyuse description.
     */
    private var imuCount = 0
    private var droppedFrames = 0
    private var invalidFrames = 0
    /**
     * One entry per frame handed on after queueFrame; its size is what the more-than-five-frames
     * checks use.
     */
    private val frameInfos = ArrayList<FyuseFrameInformation>()

    /**
     * Settled from the first frame timestamp; IMU events are refused until then so sensor data
     * shares the camera's clock base.
     */
    private var timeBase = TimeBase.TIME_BASE_UNKNOWN

    private val frameStats = FrameStats()

    private val maxFrames = MAX_FRAMES_DEFAULT
    private var firstTimestamp = 0L
    private var lastTimestamp = 0L
    /**
     * Last accepted frame timestamp, used to refuse frames that arrive out of order.
     */
    private var previousTimestamp = 0L

    private var encoder: FrameMPEGEncoder? = null
    private var recordingLogic: FyuseRecordingLogic? = null

    /**
     * The delegate's callback offers the assigned termination event; stop paths assign it only
     * while it is still null.
     */
    private var signalledTerminate: CameraRecordingEvent? by
        ObservableProperty<CameraRecordingEvent> {
            eventDispatcher.offerEvent(it)
        }

    /**
     * The flag's callback offers a SuccessfulStop event when the logic reports a success stop.
     */
    private var signalledSuccessStop: Boolean by
        FlagProperty {
            eventDispatcher.offerEvent(CameraRecordingEvent.SuccessfulStop())
        }
    /**
     * Progress values from IMU results are forwarded as Progress events through this callback.
     */
    private var notifiedProgress: Double? by
        ObservableProperty<Double> {
            eventDispatcher.offerEvent(
                CameraRecordingEvent.Progress(it, 360)
            )
        }
    /**
     * The callback is empty, so assigning a status here only stores it.
     */
    private var notifiedStatus: ProcessIMUResult.Status? by
        ObservableProperty<ProcessIMUResult.Status> {
        }
    /**
     * Each motion hint from the logic is forwarded as a MotionHint event through this callback.
     */
    private var previousMotionHints: MotionHints? by
        ObservableProperty<MotionHints> {
            eventDispatcher.offerEvent(CameraRecordingEvent.MotionHint(it))
        }

    /**
     * Device capabilities are read once at construction and choose both logic settings and the
     * saved metadata.
     */
    private val supportsCarBBoxDet = DeviceCapabilities.getInstance().supportsCarBBoxDetection()
    private val supportsCarKeypointDet =
        DeviceCapabilities.getInstance().supportsCarKeypointDetection()
    private val supportsReverseTrackFlow =
        DeviceCapabilities.getInstance().supportsReverseTrackOpticalFlow()
    private val supportsOnlineTracking =
        DeviceCapabilities.getInstance().supportsOnlineTracking()

    init {
        // When this SDK config flag is on, the two latency trackers get their descriptions before
        // any job is queued.
        if (FyuseSDK.getConfig().getBoolean("479cc92767bc884282326c7bcd2e36fd", false)) {
            LatencyTracker.forName("ProcessJob")
                .setMetaInformation("Tracks time spent from queue up ProcessJob, to execution done.")

            LatencyTracker.forName("WriteJob")
                .setMetaInformation("Tracks time spent from queue up WriteJob, to execution done.")
        }
    }

    /**
     * Marks the stop at once, then stops on an IO coroutine; the default reason is neither success
     * text, so finalizeCapture treats it as a failed capture.
     */
    private fun logStopReason(logMessage: String, reason: String = "Capture terminated unexpectedly.") {
        stopRequested = true
        lifecycleController.launch(Dispatchers.IO) {
            stopRecording(reason)
            DLog.error(TAG, logMessage)
        }
    }

    /**
     * Null or empty input gives false; if any result is INVALID, a CaptureEvent built from just
     * the invalid results is offered and true is returned.
     */
    private fun validateResults(validationResults: Array<ValidationResult>?): Boolean {
        if (validationResults != null && validationResults.isNotEmpty()) {
            val results = validationResults.filter { it.result == ValidationResult.Result.INVALID }.toMutableList()
            if (results.size > 0) {
                eventDispatcher.offerEvent(
                    CameraRecordingEvent.CaptureEvent(CaptureEvent.fromResults(results))
                )
                return true
            }
        }
        return false
    }

    /**
     * Cancels the three jobs and clears per-capture data, but leaves timestamps, drop counters,
     * timeBase and the encoder reference as they are.
     */
    private fun resetState() {
        processJob?.cancel()
        frameConsumerJob?.cancel()
        writeJob?.cancel()

        frameInfos.clear()
        dataManager.release()
        recordingLogic = null
        captureStopped = false
    }

    private fun hasTimedOut() =
        System.currentTimeMillis() - startTimeMillis > ENCODER_TIMEOUT_MS

    private fun startFrameConsumer() {
        // The loop runs until the channel is closed or the job cancelled; each frame it takes is
        // released exactly once, and handleFrame is awaited inline so frames are handled strictly
        // one at a time.
        frameConsumerJob =
            lifecycleController.async(Dispatchers.IO) {
                for (frame in frameChannel) {

                    if (processingFrame) {
                        DLog.error(TAG, "Only handle a single frame at a time")
                    }

                    // Frames taken while not recording, stopping or busy are released without
                    // processing.
                    if (!recording || processingFrame || stopRequested) {
                        frame.release()
                        continue
                    }

                    processingFrame = true
                    handleFrame(frame)
                    frame.release()
                    processingFrame = false
                }
            }
    }

    /**
     * Called inside the OpenGL dispatcher context from handleFrame; validation, motion hints, keep
     * or drop accounting, then stop decisions, in that order. The returned keep flag is not used
     * by handleFrame, which applies this through also.
     */
    internal suspend fun handleProcessFrameResult(
        frameTimestampNS: Long,
        frameResult: ProcessFrameResult
    ): Boolean {
        val invalid = validateResults(frameResult.validation_results)
        // Forcing FAILURE sends validation failures down the failure branch with the validation
        // reason text that finalizeCapture recognises.
        if (invalid) {
            frameResult.status = ProcessFrameResult.Status.FAILURE
        }

        val motionDirectionHint = frameResult.motion_direction_hint
        if (motionDirectionHint != null) {
            DLog.warn(TAG, "onMotionHint: ${motionDirectionHint.name}")
            // Any other direction maps to a null hint, which is still emitted as
            // MotionHints(null).
            val hint = when (motionDirectionHint) {
                MotionDirectionHint.MOTION_UP -> MotionHints.Hint.MOTION_UP
                MotionDirectionHint.MOTION_RIGHT -> MotionHints.Hint.MOTION_RIGHT
                MotionDirectionHint.MOTION_DOWN -> MotionHints.Hint.MOTION_DOWN
                MotionDirectionHint.MOTION_LEFT -> MotionHints.Hint.MOTION_LEFT
                else -> null
            }
            previousMotionHints = MotionHints(hint)
        }

        val keep: Boolean
        if (frameResult.frame_dropping_information.store_frame) {
            DLog.warn(TAG, "nr#: ${frameResult.frame_dropping_information.stored_frame_counter} -- kept")
            keep = true
        } else {
            droppedFrames++
            DLog.warn(
                TAG,
                "nr#: ${frameResult.frame_dropping_information.stored_frame_counter} -- dropped - total: $droppedFrames"
            )
            keep = false
            // A dropped frame that the logic also flags as invalid is counted separately from
            // ordinary drops.
            if (!frameResult.frame_dropping_information.frame_was_valid) {
                DLog.error(TAG, "The frame was invalid. Possibly a single color frame. total: $invalidFrames")
                invalidFrames++
            }
            frameObservers?.forEach { it.onFrameDropped(frameTimestampNS) }
        }

        // Stop checks are exclusive: a success stop, then failure, then the frame ceiling; a
        // counter of 1,000,000 with SUCCESS status stops as MaxFramesReached.
        val status = frameResult.status
        if (status == ProcessFrameResult.Status.SUCCESS_STOP_RECORDING) {
            logStopReason("Stop SUCCESS_STOP_RECORDING", "Stopped success")
            signalledSuccessStop = true
        } else if (status == ProcessFrameResult.Status.FAILURE) {
            logStopReason(
                "Stop FAILURE",
                if (invalid) "Enabled validation failed during capture" else "Capture terminated unexpectedly."
            )
            if (signalledTerminate == null) {
                signalledTerminate = CameraRecordingEvent.TerminatedPrematurely()
            }
        } else if (frameResult.frame_dropping_information.stored_frame_counter >= maxFrames) {
            logStopReason("Stop MAX_FRAMES_REACHED", "Maximum capture length reached.")
            if (signalledTerminate == null) {
                signalledTerminate = CameraRecordingEvent.MaxFramesReached()
            }
        }
        return keep
    }

    /**
     * The old depth frame is released before the new one is stored and retained, so at most one
     * depth reference is held.
     */
    suspend fun updateDepthData(depthData: FyuseCameraFrame?) {
        depthFrame?.release()
        depthFrame = depthData
        depthData?.retain()
    }

    suspend fun stopRecording(reason: String) {
        // Only the caller that finds recording true continues; later calls return without stopping
        // or finalizing again.
        stateMutex.withLock {
            if (!recording) return
            recording = false
        }
        captureStopped = true
        computeTask?.stop(reason)
        eventDispatcher.offerEvent(
            CameraRecordingEvent.CaptureEvent(CaptureEvent.captureStopped("CAPTURE_STOPPED. $reason"))
        )
        var movedBackwards = "0"
        // Only this exact reason text stores movedBackwards as "1"; every other reason stores "0".
        if ("Camera moved backwards" == reason) {
            movedBackwards = "1"
        }
        withContext(Dispatchers.IO) {
            dataManager.putMetadata("movedBackwards", movedBackwards)
            // The recording logic's success stop and the user's stop end a fyuse; other reasons fail it.
            finalizeCapture(reason, "Stopped success" == reason || "User initiated" == reason)
        }
    }

    suspend fun startRecording(): Boolean {
        // A second start while recording returns true without creating another encoder or
        // workspace.
        stateMutex.withLock {
            if (recording) {
                DLog.e(TAG, "Recording was already started. (ip)")
                return true
            }
            recording = true
            stopRequested = false
        }
        // If the target is not an existing directory its parent is used; a null parent or failed
        // mkdirs clears recording and returns false.
        val dir = if (targetDirOrFile.isDirectory) targetDirOrFile else targetDirOrFile.parentFile
        if (dir?.exists() != true) {
            if (dir?.mkdirs() != true) {
                recording = false
                return false
            }
        }

        try {
            // A failing compute task is only logged, so recording continues without it.
            computeTask?.execute()
        } catch (e: Throwable) {
            DLog.warn(TAG, e.message, e)
        }

        // The encoder deadline starts here, so encoder setup and waitForReady count toward the
        // 5,000 ms.
        startTimeMillis = System.currentTimeMillis()
        val enc = FrameMPEGEncoder(captureSize.width, captureSize.height, true, false)

        dataManager.getOrCreateFyuse()
        enc.toFile(dataManager.videoFile())
        enc.start()
        this@FyuseRecorder2.encoder = enc
        val started = withContext(Dispatchers.IO) {
            recordingLogic = FyuseRecordingLogic(
                FyuseRecordingLogic.Settings().apply {
                    recording_mode = recordingMode.recordingMode
                    if (supportsCarBBoxDet) validator_names = extraTags
                    fyuse_dir = dataManager.fyuseDirectory.absolutePath
                    // Lens facing is stored as an int and compared against the enum ordinal.
                    front_camera = metaData.lensFacing == LensFacing.FRONT.ordinal
                    enable_reverse_track = supportsReverseTrackFlow
                    compute_blur_score = supportsOnlineTracking
                },
                FyuseRecordingLogic.SensorSynchronizationSettings(),
                FyuseRecordingLogic.DebuggingSettings().apply { record_all_frames = saveAllFrames },
            )
            // The encoder must be ready and recording before the frame consumer starts.
            enc.waitForReady()
            enc.startRecording()
            startFrameConsumer()
            true
        }
        // The IO block yields true whenever it finishes without throwing, so the started status
        // and event follow each completed setup.
        if (started) {
            StatusReporter.reportRecordingStarted(
                dataManager.path,
                metaData.lensFacing,
                0,
                0,
                captureSize.width,
                captureSize.height
            )
            val captureEvent = CaptureEvent.captureStarted(dataManager.fyuse.path).apply {
                description = "Capture Started, In Progress"
            }
            eventDispatcher.offerEvent(CameraRecordingEvent.CaptureEvent(captureEvent))
        }
        return started
    }

    internal suspend fun handleFrame(frame: ArFrameMap) {
        val enc = encoder
        // Frames are ignored once stopping, before any retain is taken.
        if (!recording || stopRequested) {
            return
        }
        if (enc == null || !enc.isRecording) {
            DLog.error(TAG, "encoder not yet ready")
            if (hasTimedOut()) {
                logStopReason("encoder not ready within required time")
            }
            return
        }
        // Example: 5.2 s after start with only five frame infos, the capture stops for lack of
        // frames.
        if (hasTimedOut() && frameInfos.size <= 5) {
            logStopReason("no frames captured within the required time")
            return
        }

        val logic = recordingLogic ?: run {
            DLog.e(TAG, "FRL not yet ready to take frames")
            return
        }

        // This extra retain is released on each early return below, or by writeFrame's finally
        // block once it writes the frame.
        val cameraFrame = frame.cameraFrame.apply { retain() }
        val timestamp = cameraFrame.timestamp

        // Older frames are dropped; an equal timestamp passes.
        if (timestamp < previousTimestamp) {
            DLog.e(TAG, "The retrieved frame was older than the previous. Return.")
            cameraFrame.release()
            return
        }

        previousTimestamp = timestamp
        if (firstTimestamp == 0L) {
            firstTimestamp = timestamp
        }

        if (timeBase == TimeBase.TIME_BASE_UNKNOWN) {
            timeBase = TimeBase.fromTimestamp(timestamp)
        }

        MeteringUtils.mark("ProcessJob", timestamp)
        frameListener?.onFrame(cameraFrame)    //visualisation Rendering
        MeteringUtils.mark("onPreviewFrameOnly", timestamp)

        // Rechecked because a stop can land while the listener renders the frame.
        if (!recording) {
            DLog.warn(TAG, "Stopped recording while processing frame!")
            cameraFrame.release()
            return
        }

        // The logic runs on the OpenGL queue's dispatcher and its result is handled there; a null
        // result releases the frame and skips writing.
        val frameResult = withContext(providedOpenGLCommandQueue.mainDispatcher) {
            logic.process(frame.cameraFrame.nativeImage, frame.frameModel, false)?.also { handleProcessFrameResult(timestamp, it) }
        }

        if (frameResult == null) {
            cameraFrame.release()
            return
        }

        // Waiting here keeps at most one write in flight and preserves frame order.
        processJob?.await()

        processJob = lifecycleController.async(Dispatchers.IO) {
            writeFrame(enc, timestamp, frame, cameraFrame, frameResult)
        }
    }

    /**
     * depthFrame receives handleFrame's retained camera frame; the finally block releases it on
     * every path, including the early return when queueFrame reports true.
     */
    internal suspend fun writeFrame(
        mpegEncoder: FrameMPEGEncoder,
        timestampNS: Long,
        frame: ArFrameMap,
        depthFrame: FyuseCameraFrame,
        frameResult: ProcessFrameResult
    ) {
        val cameraFrame = frame.cameraFrame
        try {
            if (mpegEncoder.queueFrame(cameraFrame)) {
                return
            }
            lastTimestamp = timestampNS
            val frameInfo = FyuseFrameInformation()
            with(frameInfo) {
                // Nanoseconds to seconds: 1,500,000,000 ns becomes 1.5.
                setTimestamp(timestampNS.toDouble() / 1000000000L)
                setOffset(0)
                setIso(cameraFrame.iso)
                setExposure(cameraFrame.exposure)
                setRotation(rotation)
                // Frames without blur information get a blur score of 0.0.
                setBlurScore(frameResult.blur_information?.blur_score?.toDouble() ?: 0.0)
            }

            if (rollingShutterSkew == -1.0) {
                rollingShutterSkew = cameraFrame.rollingShutterSkew
            }

            if (horizontalFov == -1.0) {
                horizontalFov = cameraFrame.horizontalFieldOfView
            }

            frameInfos.add(frameInfo)

            // Do not continue if we are not ready for writing the next frame
            if (writeInProgress) {
                return
            }

            encoderMutex.withLock {
                if (!writeInProgress) {
                    val wj = writeJob
                    if (wj != null && !wj.isCompleted) {
                        writeInProgress = true
                        cameraFrame.retain() // This is counteracted below
                        writeJob =
                            lifecycleController.async(Dispatchers.IO) {
                                cameraFrame.release() // Matches above retain()
                                writeInProgress = false
                            }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any encoder or bookkeeping error stops the capture with the default reason, which
            // finalizes as a failure.
            logStopReason("Could not write frame to encoder")
        } finally {
            cameraFrame.release()
        }
    }

    @WorkerThread
    internal suspend fun finalizeCapture(reason: String, isSuccess: Boolean) {
        // Encoder first, then depth frame, then the logic stop whose result describes the fyuse;
        // success needs both the stop reason and the logic's stop status.
        val start = Timing.nowNanos()

        // As in release: a recording encoder ends its stream before it quits.
        encoder?.let {
            if (it.isRecording) it.stopRecording()
            it.quit()
        }

        depthFrame?.release()

        // The recording logic stops (writing the motion data) and the fyuse is described from it.
        val stopResult = recordingLogic?.stopRecording()
        recordingLogic = null
        // configureFyuse gets the frame infos and IMU count gathered during capture, and the
        // capture size when no processing resolution was given.
        dataManager.configureFyuse(
            stopResult, recordingMode, captureSize, processingResolution?.asSdkSize() ?: captureSize,
            metaData.cameraFrameRate, metaData.cameraSensorOrientation, metaData.lensFacing == LensFacing.BACK.ordinal,
            rollingShutterSkew, horizontalFov, maxFrames, frameInfos, imuCount, extraTags,
        )

        var succeeded = isSuccess && stopResult?.status == FyuseRecordingLogic.StopRecordingResult.Status.SUCCESS
        val validationRejected = "Enabled validation failed during capture" == reason
        // For a validation stop, validationFailed alone decides success, overriding both the
        // reason and the logic's stop status.
        if (validationRejected) {
            succeeded = validationFailed
        }

        // Five or fewer frame infos fail the capture even when everything else succeeded.
        val notEnoughFrames = frameInfos.size <= 5
        val event: CaptureEvent
        if (succeeded && !notEnoughFrames) {
            val framesMatch = dataManager.hasMatchingFrameCount()
            val hasThumbnail = framesMatch && dataManager.createThumbnail()
            // Frame count is checked first; a mismatch reports CX102 without trying to create a
            // thumbnail.
            val failure: Pair<String, String>? = when {
                !framesMatch -> Pair("CX102", "CAPTURE_FAILED. Fyuse frame mismatch.")
                !hasThumbnail -> Pair("CX101", "CAPTURE_FAILED. Thumbnail missing.")
                else -> null
            }
            if (failure == null) {
                event = CaptureEvent.captureCompleted(dataManager.fyuse.absolutePath)
                event.description = "Capture Completed, fyuse file : ${dataManager.fyuse.name}"
                // Metadata is written and saved before the workspace is stored as the recorded
                // fyuse.
                with(dataManager) {
                    putMetadata("onlineReverseTrackOpticalFlowCalc", supportsReverseTrackFlow)
                    putMetadata("supportsOnlineCarKeypointDet", supportsCarKeypointDet)
                    putMetadata("supportsOnlineCarBBoxDet", supportsCarBBoxDet)
                    putMetadata("recordedWith", "cameraX")
                    putMetadata("avgFrameRate", getFrameRate())
                    putMetadata("frlProcessAvgMs", frameStats.averageProcessingMs())
                    saveMetadata()
                    // The workspace is packed into the recorded fyuse the event names.
                    saveAsRecorded()
                }
                CaptureCounters.successfulCaptures.incrementAndGet()
            } else {
                val (code, status) = failure
                DLog.error(TAG, "Failure finalizing the fyuse: $status")
                event = CaptureEvent.captureFailed(status)
                StatusReporter.reportRecordingUpdate(dataManager.path, code, status)
                dataManager.release()
                CaptureCounters.failedFinalizations.incrementAndGet()
                CaptureCounters.flush()
            }
        } else {
            // Too few frames outranks a validation rejection, which outranks a generic failure
            // status.
            val status = if (notEnoughFrames) {
                "CAPTURE_FAILED. Not enough frames recorded."
            } else if (validationRejected) {
                "CAPTURE_FAILED. Validation failed."
            } else {
                "CAPTURE_FAILED. Failure status."
            }
            DLog.error(TAG, "Failure finalizing the fyuse: $status")
            event = CaptureEvent.captureFailed(status)
            StatusReporter.reportRecordingUpdate(dataManager.path, "CX_100", status)
            dataManager.release()
            CaptureCounters.failedCaptures.incrementAndGet()
            // Validation rejections are counted but do not flush the counters.
            if (!validationRejected) {
                CaptureCounters.flush()
            }
        }

        eventDispatcher.offerEvent(CameraRecordingEvent.CaptureEvent(event))
        DLog.warn(TAG, "Stop Process took: ${Timing.elapsedMillis(start)}")
        // release sees captureStopped set and skips its own reset, so resetState runs exactly once
        // here.
        release()
        resetState()
    }

    /**
     * Refuses the batch without logic, outside recording, while stopping, or before the camera
     * time base is known; otherwise the whole batch is processed on the private dispatcher.
     */
    fun processSensorEvents(events: List<SensorEvent>) {
        val logic = recordingLogic
        if (logic == null) {
            DLog.warn(TAG, "fyuseRecordingLogic == null")
            return
        }
        if (recording && !stopRequested) {
            if (timeBase == TimeBase.TIME_BASE_UNKNOWN) {
                DLog.warn(TAG, "Camera timebase was not yet settled")
                return
            }
            lifecycleController.launch(ioDispatcher) {
                // Results are collected for the whole batch first, then progress is notified per
                // result and only non-SUCCESS statuses are stored.
                val results = events.map { logic.processIMU(it) }
                for (result in results) {
                    if (result != null) {
                        imuCount += 1
                        notifiedProgress = result.rotation_status.progress
                        val status = result.status
                        if (status != ProcessIMUResult.Status.SUCCESS) {
                            notifiedStatus = status
                        }
                    }
                }
            }
            return
        }
        DLog.warn(TAG, "Currently not recording.")
    }

    /**
     * The frame is retained before it is offered and stays retained only when the channel accepts
     * it, because the consumer loop releases every frame it takes out. When the channel is full
     * (two frames waiting) or closed, that reference is released and false is returned, so the
     * camera never blocks here.
     */
    fun offerFrame(frame: ArFrameMap): Boolean {
        if (recording && !stopRequested) {
            var offered = false
            frame.retain()
            try {
                // Offering to a closed channel throws, which is caught so the frame is released
                // below.
                offered = frameChannel.offer(frame)
            } catch (e: Throwable) {
                DLog.error(TAG, "Channel was already closed")
            }
            if (!offered) {
                frame.release()
            }
            return offered
        }
        DLog.error(TAG, "No longer accepting frames")
        return false
    }

    /**
     * Called by finalizeCapture and by owners; outside a stop it also resets state so jobs are
     * cancelled and the workspace released.
     */
    fun release() {
        encoder?.let {
            if (it.isRecording) it.stopRecording()
            it.quit()
        }

        encoder = null

        try {
            // After closing, IMU batches can no longer be run on the private dispatcher.
            ioDispatcher.close()
        } catch (e: Throwable) {
            DLog.e(TAG, "Shut down i-dispatcher failed")
        }

        computeTask = null
        frameListener = null
        frameObservers = null

        if (!captureStopped) {
            resetState()
        }
    }
}
