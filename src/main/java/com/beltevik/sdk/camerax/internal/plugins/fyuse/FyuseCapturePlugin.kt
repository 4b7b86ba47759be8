/*
 * Drives a capture session by passing camera frames through a frame processor into a recorder.
 * startCapture stores the target file, sets the recording flag and sends a session-start event. A
 * later CameraInfoEvent then sets the recorder's metadata and starts recording on an IO coroutine.
 * After that, each FrameSensorEvent frame is tagged with exposure and ISO and handed to the engine
 * on the frame queue's context, and the engine's post-processor offers the output to the recorder.
 * The recording flag is shared state: startCapture sets it, while stopCapture, a failed capture
 * and a failed recorder start clear it.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.captureevents.CameraInfoEvent
import com.beltevik.sdk.camerax.captureevents.FrameSensorEvent
import com.beltevik.sdk.camerax.captureevents.SessionEvent
import com.beltevik.sdk.camerax.listener.ActivationListener
import com.beltevik.sdk.camerax.controls.FyuseCaptureControl
import com.beltevik.sdk.camerax.events.CameraProcessingEvent
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.BasePlugin
import com.beltevik.sdk.camerax.internal.utils.FrameQueue
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.ArFrameMap
import com.beltevik.sdk.common.ext.internal.compute.ARFrameProcessor
import com.beltevik.sdk.common.ext.internal.compute.FrameListener
import com.beltevik.sdk.common.ext.internal.gl.GlCommandQueue
import com.beltevik.sdk.common.internal.coroutines.AppCoroutineScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import proguard.KeepLib

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class FyuseCapturePlugin(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) : BasePlugin(eventDispatcher, lifecycleController), FyuseCaptureControl, ActivationListener {

    private val recorder: FyuseRecorder =
        FyuseRecorder(eventDispatcher, lifecycleController)
    private var captureTarget: File? = null
    /**
     * The post-processor returns the negation of offerFrame, so it returns true exactly when the
     * recorder does not accept the frame.
     */
    private var engine: ARFrameProcessor = ARFrameProcessor().apply {
        setPostProcessor(object : FrameListener {
            override fun onFrame(
                glContext: GlCommandQueue,
                frameMap: ArFrameMap,
                timestamp: Long
            ): Boolean {
                return !recorder.offerFrame(frameMap, timestamp)
            }
        })
    }.also {
        // The recorder gets the engine as its image provider before initialize runs.
        recorder.imageProvider = it
        it.initialize()
    }
    /**
     * Property initializers run in declaration order, so recorder and engine must be declared
     * above this line because the queue uses the engine's preprocessing thread.
     */
    private var frameQueue = FrameQueue(engine.preprocThread)

    /**
     * Holds no state of its own and reads and writes recorder.enabled directly.
     */
    override var isActive: Boolean
        get() = recorder.enabled
        set(value) {
            recorder.enabled = value
        }

    override var recording: Boolean = false

    override var recordingListener: ((CameraRecordingEvent) -> Unit)? = null

    private fun isEngineReady(): Boolean {
        return engine.isReady()
    }

    /**
     * Each release sits in its own try block, so an engine shutdown failure still lets the
     * recorder be released; errors are logged, not rethrown.
     */
    override suspend fun destroy() {
        super.destroy()
        try {
            engine.shutdown()
        } catch (e: Exception) {
            DLog.e(
                FyuseCapturePlugin::class.simpleName,
                "Engine close exception: ${e.message}"
            )
        }

        try {
            recorder.release()
        } catch (e: Exception) {
            DLog.e(
                FyuseCapturePlugin::class.simpleName,
                "Recorder close exception: ${e.message}"
            )
        }
    }

    /**
     * Both the getter and the setter always throw.
     */
    override var captureResolution: ImageResolution
        // Is used from the configured output config. See FyuseFabric for details
        get() = throw UnsupportedOperationException(
            "Resolution is used from the configured output " +
                "config (via FyuseFabric)"
        )
        set(value) {
            throw UnsupportedOperationException(
                "Resolution is used from the configured output " +
                    "config (via FyuseFabric)"
            )
        }

    override var processingResolution: ImageResolution?
        get() = recorder.resolution
        set(value) {
            recorder.resolution = value
        }

    override fun onEvent(event: Event) {
        // Only the handling inside this block needs a ready engine and an active recording; the
        // pipeline registration and listener forwarding below run for every event.
        if (isEngineReady() && recording) {
            when (event) {
                is CameraInfoEvent -> {
                    lifecycleController.launch(Dispatchers.IO) {
                        recorder.setMetaData(event)
                        val isStarted = recorder.startRecording(frameQueue, captureTarget)
                        // The flag takes startRecording's result, so a failed start stops further
                        // frames from being handled.
                        recording = isStarted
                    }
                }
                is FrameSensorEvent -> {
                    if (recorder.isRecording()) {
                        // The frame is retained before the asynchronous work, and the release at
                        // the end of the coroutine balances this retain.
                        event.frame.also { frame ->
                            frame.retain()

                            recorder.pushSensorEvents(event.sensorEvents)

                            // Dividing nanoseconds by 1e9 gives seconds; for example, 10,000,000
                            // becomes 0.01.
                            val sensorExposure = event.captureResult.sensorExposureTime.toDouble() / 1_000_000_000L
                            val sensorIso = event.captureResult.sensorSensitivity

                            with(event.frame) {
                                exposure = sensorExposure
                                iso = sensorIso
                            }

                            launch(frameQueue.queueContext) {
                                val input = ARAndroidFrameModel(frame.nativeImage, null)
                                val processed =
                                    engine.handleFrame(
                                        input,
                                        -1L
                                    )
                                // The input model is deleted only when handleFrame reports that it
                                // processed the frame.
                                if (processed) {
                                    input.delete()
                                }

                                frame.release()
                            }
                        }
                    }
                }
                is CameraRecordingEvent.CaptureEvent -> {
                    // Only CAPTURE_FAILED clears the flag; other capture statuses leave recording
                    // unchanged.
                    if (event.event.captureStatus ==
                        CaptureEvent.CaptureStatus.CAPTURE_FAILED
                    ) {
                        recording = false
                    }
                }
            }
        }
        if (event is CameraProcessingEvent.Register) {
            engine.pipeline = event.pipeline
        } else if (event is CameraRecordingEvent) {
            recordingListener?.invoke(event)
        }
        // The base handling always runs last, after the plugin's own handling.
        super.onEvent(event)
    }

    @KeepLib
    override fun setRecordingMode(recordingMode: FyuseRecordingMode) {
        recorder.recordingMode = recordingMode
    }

    override fun startCapture(target: File) {
        // If the lifecycle is not at least STARTED or the engine is not ready, the call does
        // nothing, and it reports no error. Recording itself starts only when the next
        // CameraInfoEvent arrives.
        if (isAtLeast(Lifecycle.State.STARTED) && isEngineReady()) {
            captureTarget = target
            recording = true
            sendEvent(SessionEvent.SessionStartEvent())
        }
    }

    override fun stopCapture() {
        // The flag is cleared at once, so new frames stop being queued before the IO coroutine
        // sends the stop event and stops the recorder.
        recording = false
        AppCoroutineScope.launch(Dispatchers.IO) {
            sendEvent(SessionEvent.SessionStopEvent())
            recorder.stopRecordingByUser()
        }
    }
}
