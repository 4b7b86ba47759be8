package com.beltevik.sdk.camerax.internal.plugins.video

import android.graphics.ImageFormat
import android.view.Surface

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera.UseCase
import com.beltevik.sdk.camerax.camera.findClosest
import com.beltevik.sdk.camerax.camera2.Camera2Config
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.captureevents.CameraControlEvent
import com.beltevik.sdk.camerax.controls.RecordingCaptureControl
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.BasePlugin
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.postEvent
import com.beltevik.sdk.common.DLog

import java.io.File

/**
 * This Plugin handles capturing Video.
 *
 * For Video, we do not take a photo. The way that we record video is to setup a [Camera2OutputConfig] object
 * with an additional Surface which is provided by the [VideoCapture]. The Surface is then used as a target for recording
 * the actual video.
 *
 * When configuring the Surface, we need to specify some properties for it such as:
 *  1. Size (The size of the video recording resolution)
 *  2. The format, which is set to ImageFormat.YUV_420_888. This Surface is not a capture output, and its
 *     OutputConfig is kept inactive.
 *  3. MUST be in the list of surfaces that is defined in the Camera2OutputConfig so that it can use the provided surface.
 *
 * To start recording we follow two simple steps:
 *  1. Send an additional Camera2Config through the eventDispatcher. This reconfigures the session so that
 *     the Surface is attached and ready to record upon.
 *  2. Call VideoCapture::startRecording, which records on the Surface.
 *
 * To stop recording, an empty Camera2Config is sent and the [VideoCapture] is stopped.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class VideoCapturePlugin(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController,
) :
    BasePlugin(eventDispatcher, lifecycleController), RecordingCaptureControl,
    (Surface) -> Unit {

    /**
     * Produces the recording surface and is handed this plugin through attach, so each surface it
     * provides is sent back as an output config.
     */
    private val videoCapture: VideoCapture = VideoCapture()
    private var isRecording: Boolean = false
    private var stopping: Boolean = false
    /**
     * Gives each plugin instance its own key. setup and sendSurfaceConfig both use it, so their
     * two configs carry the same key.
     */
    private val configKey = "videoConfig_" + System.currentTimeMillis()

    override var captureResolution: ImageResolution = ImageResolution.TARGET_1920x1080
    override var recordingListener: ((CameraRecordingEvent) -> Unit)? = null

    override val recording: Boolean
        get() = isRecording

    /**
     * Builds the same inactive, non-capture YUV config as setup, using the current
     * captureResolution. Clearing stopping here means startCapture stays refused after stopCapture
     * until a new surface has been sent.
     */
    fun sendSurfaceConfig(surface: Surface) {
        val config = Camera2OutputConfig()
        config.key = configKey
        config.captureOutput = false

        config.size = captureResolution
        config.captureOutputFormat = ImageFormat.YUV_420_888
        config.surfaces.add(surface)
        config.active = false
        eventDispatcher.sendEvent(CameraControlEvent.OutputConfigEvent(config))
        stopping = false
    }

    override fun onEvent(event: Event) {
        // Only CameraRecordingEvent reaches the listener, and it gets the event before
        // super.onEvent runs.
        recordingListener?.let {
            if (event is CameraRecordingEvent) {
                it.invoke(event)
            }
        }
        super.onEvent(event)
    }

    fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {
        // Throws if the camera offers no size for captureResolution under the YUV encoder use
        // case.
        val found = cameraInfo.findClosest(
            resolution = captureResolution,
            useCase = UseCase.YUV_ENCODER
        ) ?: throw IllegalStateException("Provided resolution is illegal")
        val size = found.first
        // Replaces the requested resolution with the matched one, so later configs use what the
        // camera supports.
        captureResolution = found.second
        val surface = videoCapture.createSurface(cameraInfo, size)
        // Throws NoSuchElementException on an empty set. The first entry is kept but no longer
        // treated as a capture output.
        val hiddenOC = outputConfigurations.first()
        hiddenOC.captureOutput = false

        val config = Camera2OutputConfig()
        config.key = configKey
        config.captureOutput = false
        config.size = captureResolution
        config.captureOutputFormat = ImageFormat.YUV_420_888
        config.surfaces.add(surface)
        config.active = false
        outputConfigurations.add(config)
    }

    fun setRecording(value: Boolean) {
        isRecording = value
    }

    override suspend fun destroy() {
        // Releases the capture only after the base plugin has been torn down.
        super.destroy()
        videoCapture.release()
    }

    override fun invoke(surface: Surface) {
        sendSurfaceConfig(surface)
    }

    override fun startCapture(target: File) {
        // Refuses to start while a recording runs or a stop has not been followed by a new surface
        // config.
        if (!stopping && !recording) {
            val surface: Surface? = videoCapture.activeSurface()
            if (surface != null) {
                // Set before the session config is posted, so a second startCapture call is
                // rejected at once.
                setRecording(true)
                val config = Camera2Config()
                config.surfaces = mutableSetOf(surface)
                eventDispatcher.postEvent(CameraControlEvent.CustomConfigEvent(config))
                videoCapture.startRecording(
                    target,
                    listener = object : VideoCapture.OnVideoSavedListener {
                        override fun onError(
                            videoCaptureError: VideoCapture.VideoCaptureError,
                            message: String,
                            cause: Throwable?,
                        ) {
                            DLog.error(
                                TAG,
                                "Video capture failed due to: $message",
                            )
                            // Both callbacks clear the flag before reporting, so a listener
                            // reacting to the event may start again.
                            setRecording(false)
                            weakDispatcher.get()?.sendEvent(
                                CameraRecordingEvent.CaptureEvent(
                                    CaptureEvent.captureFailed(message),
                                ),
                            )
                        }

                        override fun onVideoSaved(file: File) {
                            setRecording(false)
                            weakDispatcher.get()?.sendEvent(
                                CameraRecordingEvent.CaptureEvent(
                                    CaptureEvent.captureCompleted(file.absolutePath),
                                ),
                            )
                        }
                    },
                )
                // Registers this plugin as the receiver of the capture's surfaces, which ends in
                // sendSurfaceConfig.
                videoCapture.attach(this)
            } else {
                DLog.error(TAG, "The VideoCapture has no active surface")
                weakDispatcher.get()?.sendEvent(
                    CameraRecordingEvent.CaptureEvent(
                        CaptureEvent.captureFailed("The VideoCapture has no active surface"),
                    ),
                )
            }
        } else {
            DLog.error(TAG, "Still recording or still in stopping state.")
        }
    }

    override fun stopCapture() {
        // Set first so startCapture is rejected for the whole stop sequence.
        stopping = true
        // Send an empty config and then stop the video capture
        eventDispatcher.postEvent(CameraControlEvent.CustomConfigEvent(Camera2Config()))
        videoCapture.stop()
        eventDispatcher.sendEvent(
            CameraRecordingEvent.CaptureEvent(
                CaptureEvent.captureStopped("Stopped due to user action"),
            ),
        )
    }

    companion object {
        private const val TAG = "VideoCapturePlugin"
    }
}
