/*
 * Turns camera2 images into pooled frame events and reports camera details when a session starts.
 * configureOutputs takes a Camera2SessionConfig. For each capture output it makes an ImageReader
 * and puts that reader's surface into the session builder. The reader's listener runs on a
 * background handler thread. Each image it delivers is copied into a FrameObjectPool frame, tagged
 * with camera id and orientation, and posted to the dispatcher. onEvent records the device
 * orientation and answers session starts. closeReaders takes the surfaces out of both configs and
 * empties the pool. release does the same and also stops the thread. configureOutputs does nothing
 * while readers exist, so closeReaders must run before reconfiguring.
 */
package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.view.Surface

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.offerEvent
import com.beltevik.sdk.camerax.postEvent
import com.beltevik.sdk.camerax.camera.findClosest
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.camera.UseCase
import com.beltevik.sdk.camerax.camera2.Camera2CameraInfo
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2SessionConfig
import com.beltevik.sdk.camerax.captureevents.CameraInfoEvent
import com.beltevik.sdk.camerax.captureevents.DeviceOrientationEvent
import com.beltevik.sdk.camerax.captureevents.FyuseCameraFrameEvent
import com.beltevik.sdk.camerax.captureevents.SessionEvent
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.events.withSource
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.FrameObjectPool
import com.beltevik.sdk.common.ext.internal.util.OrientationUtils

/**
 * Listens to events to follow device orientation and session start, and owns the readers, surfaces
 * and reader thread it creates.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class Camera2ImageProducer(
    val eventDispatcher: Dispatcher<Event>,
    override val lifecycleController: LifecycleController,
    private var sessionConfigBuilder: Camera2SessionConfig.Builder,
    var cameraInfo: Camera2CameraInfo
) : EventListener,
    LifecycleController.LifecycleKnower {

    /**
     * Stays null until configureOutputs runs; at session start a null value makes onEvent post a
     * capture-failed event instead of camera info.
     */
    private var sessionConfig: Camera2SessionConfig? = null

    /**
     * Both sets keep insertion order, and surfaces are remembered so closeReaders can find and
     * remove them from the output configs later.
     */
    private val imageReaders = LinkedHashSet<ImageReader>()
    private val surfaces = LinkedHashSet<Surface>()

    /**
     * Kept as a Lazy object so release can check isInitialized and skip starting a thread only to
     * quit it.
     */
    private val readerThreadLazy = lazy {
        HandlerThread("ImageProducerReaderThread").apply {
            start()
        }
    }
    private val readerThread by readerThreadLazy
    /**
     * The first listener registration touches this handler, which starts the reader thread.
     */
    private val handler by lazy { Handler(readerThread.looper) }

    /**
     * -1 means no DeviceOrientationEvent has arrived yet, and frames then get orientation 1.
     */
    private var deviceOrientation = -1

    fun configureOutputs(externalConfig: SessionConfig) {
        // Once any reader exists, later calls are ignored entirely, including a new config.
        if (imageReaders.size == 0) {
            val config = externalConfig as? Camera2SessionConfig
                ?: throw RuntimeException("Camera2 requires a Camera2SessionConfig")

            sessionConfig = config

            // The builder is emptied first, so after this it holds only reader-backed outputs from
            // this config.
            sessionConfigBuilder.outputConfigs.clear()
            sessionConfig?.outputConfigs?.forEach { outputConfig ->
                if (outputConfig.captureOutput) {
                    val resolution = outputConfig.size
                    // Takes the first component of findClosest's result as the reader size; a null
                    // result fails with an error instead of falling back.
                    val (bestMatchSize) = cameraInfo.findClosest(
                        resolution,
                        UseCase.YUV_ENCODER
                    )
                        ?: error("Provided resolution is illegal")

                    // FrameObjectPool needs to adjust for the new size
                    FrameObjectPool.getInstance()
                        .adjustForFrameSize(bestMatchSize.width, bestMatchSize.height)

                    // Each reader holds at most maxImages (2) images at a time.
                    val imageReader = ImageReader.newInstance(
                        bestMatchSize.width,
                        bestMatchSize.height,
                        outputConfig.captureOutputFormat,
                        maxImages
                    ).apply {
                        setOnImageAvailableListener({ reader: ImageReader? ->
                            processImage(reader, outputConfig.physicalDeviceId)
                        }, handler)
                    }

                    val surface = imageReader.surface

                    // The new output config copies the requested size, not bestMatchSize, along
                    // with the format and the reader's surface.
                    sessionConfigBuilder.outputConfigs.add(
                        Camera2OutputConfig(outputConfig.physicalDeviceId).also {
                            it.size = outputConfig.size
                            it.captureOutputFormat = outputConfig.captureOutputFormat
                            it.surfaces.add(surface)
                        }
                    )


                    imageReaders.add(imageReader)
                    surfaces.add(surface)
                }
            }
        }
    }

    private fun processImage(reader: ImageReader?, cameraId: String?) {
        if (reader != null) {
            try {
                // acquireLatestImage skips older queued images and returns null when none is
                // ready. Acquiring beyond maxImages throws IllegalStateException, which is logged
                // and the frame dropped.
                reader.acquireLatestImage()
            } catch (ex: IllegalStateException) {
                DLog.e(LOG_TAG, "Too many images acquired")
                null
            } catch (ex: Exception) {
                DLog.error(LOG_TAG, "Some unexpected issue occurred, skip this frame", ex)
                null
            }?.let { image: Image ->
                try {
                    // use closes the image when the block ends, even on failure, which frees the
                    // reader slot for the next image.
                    image.use {
                        val timestamp = image.timestamp

                        val pool = FrameObjectPool.getInstance()
                        val frame = pool.acquire()
                        // An empty pool drops the frame instead of blocking the reader thread.
                        if (frame == null) {
                            DLog.debug(LOG_TAG, "Drop image, as no image is available in the pool.")
                        } else {
                            frame.setCameraId(cameraId)
                            frame.setCameraSensorOrientation(cameraInfo.normalizedCameraSensorOrientation)
                            frame.setBackcamera(cameraInfo.lensFacing == LensFacing.BACK)
                            // The stored sensor orientation is multiplied by 90 before comparison,
                            // so a value of 1 becomes 90 degrees relative to the device
                            // orientation.
                            frame.orientation = if (deviceOrientation != -1) {
                                OrientationUtils.getRelativeOrientation(
                                    (frame.cameraSensorOrientation) * 90,
                                    deviceOrientation
                                )
                            } else 1
                            //noinspection MagicConstant
                            image.format
                            frame.setImage(timestamp, image)

                            // Must retain when posting to channel, and release once it's been processed
                            frame.retain()
                            // The trailing lambda is the release step that undoes the retain just
                            // above.
                            eventDispatcher.postEvent(
                                FyuseCameraFrameEvent(frame)
                                    .withSource<FyuseCameraFrameEvent>(Camera2ImageProducer::class.java)
                            ) { frame.release() }
                        }
                    }
                } catch (ex: Throwable) {
                    // Any error, including one from the dispatcher, is logged so the reader thread
                    // keeps handling later images.
                    DLog.error(LOG_TAG, "Issue occurred while reading in the image.", ex)
                }
            }
        }
    }

    /**
     * Close failures of single readers are ignored so the others still close; any other error
     * stops the remaining steps and is only logged.
     */
    fun closeReaders() {
        try {
            imageReaders.forEach { reader ->
                try {
                    reader.close()
                } catch (e: Exception) {
                    // Do nothing
                }
            }
            imageReaders.clear()

            surfaces.forEach { surface ->
                // Remove from internal outputs
                (sessionConfigBuilder.outputConfigs.firstOrNull { it.surfaces.contains(surface) })?.also {
                    if (it.surfaces.size > 1)
                        it.surfaces.remove(surface)
                    else
                        sessionConfigBuilder.outputConfigs.remove(it)
                }

                // Remove from external outputs too
                sessionConfig?.outputConfigs?.forEach {
                    it.surfaces.remove(surface)
                }

                // The surface is released only after it is detached from both configs.
                surface.release()
            }
            surfaces.clear()
            FrameObjectPool.getInstance().releaseAll()
        } catch (e: Exception) {
            DLog.e(LOG_TAG, "Closing ImageReaders exception: " + e.message)
        }
    }

    /**
     * Orientation updates only overwrite the field; session starts produce one CameraInfoEvent per
     * capture output.
     */
    override fun onEvent(event: Event) {
        if (event is DeviceOrientationEvent) {
            deviceOrientation = event.deviceOrientation
        } else if (event is SessionEvent.SessionStartEvent) {
            sessionConfig?.let { currentConfig ->
                currentConfig.outputConfigs.forEach { config ->
                    if (config.captureOutput) {
                        val size = config.size

                        // Unlike configureOutputs, a failed lookup here falls back to the
                        // requested size instead of throwing.
                        val resolution = cameraInfo.findClosest(
                            size,
                            UseCase.YUV_ENCODER
                        )?.first
                            ?: size.size

                        // The fps range is read from the session's AE target FPS range and becomes
                        // null if missing or not a Range<Int>.
                        eventDispatcher.offerEvent(
                            CameraInfoEvent(
                                config.physicalDeviceId,
                                size,
                                com.beltevik.sdk.common.ext.Size(resolution),
                                cameraInfo.normalizedCameraSensorOrientation,
                                cameraInfo.lensFacing.ordinal,
                                cameraInfo.fov,
                                currentConfig.config.get()
                                    .get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) as? Range<Int>
                            )
                        )
                    }
                }
            } ?: eventDispatcher.postEvent(
                CaptureEvent.captureFailed("ImageProducer not yet ready for capture").let {
                    // The failure is wrapped as a recording event so listeners of recording events
                    // receive it.
                    CameraRecordingEvent.CaptureEvent(it)
                }
            )
        }
    }

    public fun release() {
        try {
            closeReaders()

            // readerThread is touched only when already created, so releasing an unused producer
            // starts no thread.
            if (readerThreadLazy.isInitialized()) {
                readerThread.quitSafely()
            }
        } catch (e: java.lang.Exception) {
            DLog.e(LOG_TAG, "Closing ImageReaderThread exception: " + e.message)
        }
    }

    companion object {
        private const val LOG_TAG = "Camera2ImageProducer"

        // Number of images each ImageReader may hold at once
        private const val IMAGE_BUFFER_COUNT = 2

        /**
         * Read by configureOutputs as each reader's image limit.
         */
        private var maxImages = IMAGE_BUFFER_COUNT
    }
}
