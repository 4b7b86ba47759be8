/*
 * Adds still-picture capture to the camera pipeline by owning an ImageCaptureReader and turning
 * its JPEG frames into files. setup must come first. It records sensor orientation and lens,
 * creates the reader surface and registers it as an inactive JPEG output. takePicture then stores
 * the target and callbacks, sends a one-off still capture request to that surface and arms a
 * timeout. completeImageCapture runs on the reader's thread, cancels the timeout and writes the
 * file, either directly or through JpegExifWriter when rotation or resizing is needed.
 */
package com.beltevik.sdk.camerax.internal.plugins.picture

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2Config
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.captureevents.CameraControlEvent
import com.beltevik.sdk.camerax.captureevents.DeviceOrientationEvent
import com.beltevik.sdk.camerax.controls.PictureCaptureControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.BasePlugin
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.internal.util.OrientationUtils
import com.beltevik.sdk.common.ext.util.exif.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@RestrictTo(RestrictTo.Scope.LIBRARY)
class PictureCapturePlugin(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) : BasePlugin(eventDispatcher, lifecycleController), PictureCaptureControl {

    override var captureResolution: ImageResolution
        get() = imageCapture.captureResolution
        set(value) {
            imageCapture.captureResolution = value
        }

    private val imageSize : Size
        get() = imageCapture.captureSize

    var sensorOrientation: Int = 0
    var lensFacing: LensFacing = LensFacing.BACK
    /**
     * -1 matches OrientationEventListener.ORIENTATION_UNKNOWN, so until an orientation event
     * arrives, getDisplayRotation falls back to ROTATION_90.
     */
    var deviceOrientation: Int = -1

    /**
     * Each takePicture call overwrites these three fields, so overlapping captures share the
     * latest target and callbacks.
     */
    private var targetFile: File? = null
    private var successCallback: ((file: File) -> Unit)? = null
    private var failureCallback: (() -> Unit)? = null

    /**
     * Volatile because the timeout coroutine on the main thread and completeImageCapture on the
     * reader thread both touch it.
     */
    @Volatile
    private var captureJob: Job? = null

    /**
     * The time-based suffix gives this plugin's output configuration its own key.
     */
    private val pictureConfigKey = "pictureConfig_" + System.currentTimeMillis()

    /**
     * The reader invokes completeImageCapture on its own handler thread, not on the main thread.
     */
    private val imageCapture: ImageCaptureReader = ImageCaptureReader(::completeImageCapture)

    private fun completeImageCapture(byteArray: ByteArray?, timestamp: Long) {
        try {
            if (byteArray == null) {
                DLog.error(TAG, "File was not written as no data was received")
                failureCallback?.invoke()
                return
            }

            // Once receiving the image, cancel the pending timeout failure message
            captureJob?.cancel()

            val file = targetFile
            if (file == null) {
                DLog.error(TAG, "File was not written as no target file location was provided")
                failureCallback?.invoke()
                return
            }

            val orientation = getJpegOrientation()
            // Re-encoding is needed when the image must be rotated or when the reader size differs
            // from the requested resolution; for example, the back lens at ROTATION_90 gives 0, so
            // with a matching size the bytes are written unchanged.
            if (orientation != 0 || imageSize != captureResolution.size) {
                JpegExifWriter.writeJpeg(
                    file,
                    byteArray,
                    timestamp,
                    captureResolution,
                    orientation
                )
            } else {
                // In this path the camera bytes are written as they are, and only the date and
                // Software are added to their EXIF.
                FileOutputStream(file).use {
                    it.write(byteArray)
                }
                val exifInterface = ExifInterface(file.absolutePath)
                exifInterface.setDateTime(timestamp)
                exifInterface.setAttribute(
                    "Software",
                    "${exifInterface.getAttribute("Software") ?: ""} - ${FyuseSDK.getVersion()}"
                )
                exifInterface.saveAttributes()
            }

            // The callbacks run on the reader thread, and any exception while writing becomes a
            // failure call.
            if (file.exists()) {
                successCallback?.invoke(file)
            } else {
                DLog.error(TAG, "File was missing after capturing it")
                failureCallback?.invoke()
            }
        } catch (e: Exception) {
            DLog.error(TAG, "Exception occured while writing the file")
            failureCallback?.invoke()
        }
    }

    private fun getJpegOrientation(): Int {
        val rotation = getDisplayRotation()
        // Maps the display rotation to degrees for each lens; ROTATION_0 gives 90 for both, while
        // ROTATION_90 gives 180 for the front lens and 0 for the back.
        return if (lensFacing == LensFacing.FRONT) {
            when (rotation) {
                Surface.ROTATION_0 -> 90
                Surface.ROTATION_90 -> 180
                Surface.ROTATION_180 -> 270
                Surface.ROTATION_270 -> 0
                else -> 0
            }
        } else {
            when (rotation) {
                Surface.ROTATION_0 -> 90
                Surface.ROTATION_90 -> 0
                Surface.ROTATION_180 -> 270
                Surface.ROTATION_270 -> 180
                else -> 180
            }
        }
    }

    fun getDisplayRotation(): Int {
        // sensorOrientation is multiplied by 90, so it is treated as a count of quarter turns and
        // passed with the device angle to OrientationUtils.
        return if (deviceOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            OrientationUtils.getRelativeOrientation(
                sensorOrientation * 90,
                deviceOrientation
            )
        } else {
            Surface.ROTATION_90
        }
    }

    override suspend fun destroy() {
        // Releasing first closes the reader and quits its thread before the base teardown.
        imageCapture.release()
        super.destroy()
    }

    override fun onEvent(event: Event) {
        // Orientation updates are ignored until the SDK is initialized, but every event still
        // reaches the base class.
        if (FyuseSDK.isInitialized()) {
            if (event is DeviceOrientationEvent) {
                deviceOrientation = event.deviceOrientation
            }
        }
        super.onEvent(event)
    }

    fun setup(
        cameraInfo: CameraInfo,
        outputConfigurations: MutableSet<OutputConfig>
    ) {
        sensorOrientation = cameraInfo.normalizedCameraSensorOrientation
        lensFacing = cameraInfo.lensFacing

        // outputConfigurations must not be empty, or first() throws; the existing first
        // configuration stops capturing output before the JPEG output is added.
        outputConfigurations.first().captureOutput = false

        val imageCaptureSurface = imageCapture.createSurface(cameraInfo)

        outputConfigurations.add(Camera2OutputConfig().apply {
            key = pictureConfigKey
            captureOutput = false
            size = imageCapture.captureResolution
            captureOutputFormat = ImageFormat.JPEG
            surfaces.add(imageCaptureSurface)
            // The output is added as inactive; takePicture reaches its surface through a single
            // request instead.
            active = false
        })
    }

    override fun takePicture(
        target: File,
        success: ((file: File) -> Unit)?,
        failure: (() -> Unit)?
    ) {
        val surface = imageCapture.surface
        // surface is set only once createSurface has built a new reader, so a call before setup
        // fails at once through the failure callback.
        if (isAtLeast(Lifecycle.State.CREATED) && surface != null) {
            targetFile = target
            successCallback = success
            failureCallback = failure

            val captureRequest = Camera2Config().apply {
                template = CameraDevice.TEMPLATE_STILL_CAPTURE
                put(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)
                put(CaptureRequest.JPEG_QUALITY, 100.toByte())
                put(CaptureRequest.JPEG_THUMBNAIL_QUALITY, 100.toByte())
                put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)
                surfaces = mutableSetOf(surface)
                configSurfaceOnly = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    put(CaptureRequest.CONTROL_ENABLE_ZSL, true)
                }
                tag = "singleConfig"
            }

            // Set timeout failure message in case capture fails
            captureJob?.cancel()
            // If no frame arrives within RESET_DELAY_MS, the failure callback passed to this call
            // runs on the main thread; completeImageCapture cancels the job when data arrives.
            captureJob = lifecycleController.launch(Dispatchers.Main) {
                delay(RESET_DELAY_MS)
                failure?.invoke()
                captureJob = null
            }

            // Trigger the single capture
            sendEvent(
                CameraControlEvent.RepeatingConfigEvent(
                    listOf(),
                    listOf(captureRequest)
                )
            )
        } else {
            // This branch is also reached when the lifecycle is below CREATED.
            failure?.invoke()
        }
    }

    companion object {
        private const val RESET_DELAY_MS = 5000L
        private const val TAG = "PictureCapturePlugin"
    }
}
