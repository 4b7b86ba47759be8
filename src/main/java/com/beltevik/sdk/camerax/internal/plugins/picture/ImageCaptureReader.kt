/*
 * Receives still JPEG frames from a camera surface and hands their bytes and timestamp to the
 * callback given at construction. createSurface must run first. It picks the closest supported
 * size, then reuses or builds an ImageReader whose listener runs handleImageAvailable on a private
 * HandlerThread, so the callback also runs on that thread. Each frame passes through
 * extractJpegBytes and readPlaneBytes, and the image is closed once the callback returns. release
 * closes the reader and stops the thread, after which listener callbacks are no longer processed.
 */
package com.beltevik.sdk.camerax.internal.plugins.picture

import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.UseCase
import com.beltevik.sdk.camerax.camera.findClosest
import com.beltevik.sdk.common.DLog

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ImageCaptureReader(val imageCallback: (data: ByteArray?, timestamped: Long) -> Unit) {

    companion object {
        private const val TAG = "PictureCapture"
        /**
         * With one image allowed, a frame must be closed before the next can be acquired;
         * otherwise acquireLatestImage throws IllegalStateException, which handleImageAvailable
         * logs before skipping the frame.
         */
        private const val MAX_IMAGES = 1
        private val DEFAULT_RESOLUTION = ImageResolution.TARGET_2560x1440
        val defaultResolution: ImageResolution get() = DEFAULT_RESOLUTION
    }

    private var imageReader: ImageReader? = null
    var surface : Surface? = null
    private val imageReaderThread = HandlerThread("ImageCaptureReaderThread").apply { start() }
    private val imageReaderHandler = Handler(imageReaderThread.looper)

    var captureResolution : ImageResolution = DEFAULT_RESOLUTION
    /**
     * Starts as the size of the default resolution; createSurface replaces both fields with the
     * closest supported pair.
     */
    var captureSize : Size = captureResolution.size

    private fun handleImageAvailable(imageReader: ImageReader?) {
        if (imageReader != null) {
            val image = try {
                imageReader.acquireLatestImage()
            } catch (e: IllegalStateException) {
                DLog.warn(TAG, "Too many images acquired")
                return
            } catch (e: Exception) {
                DLog.error(TAG, "Some unexpected issue occurred, skip this frame", e)
                return
            }

            // use closes the image after the callback, which frees the single slot for the next
            // frame; a null image (no frame queued) is ignored.
            image?.use {
                val timestamp = it.timestamp
                val byteArray = extractJpegBytes(it)
                imageCallback(byteArray, timestamp)
            }
        }
    }

    private fun extractJpegBytes(image: Image): ByteArray? {
        if (image.format == ImageFormat.JPEG) {
            return readPlaneBytes(image)
        } else {
            DLog.warn(TAG, "Unrecognized image format: ${image.format}")
            return null
        }
    }

    private fun readPlaneBytes(image: Image): ByteArray {
        val plane = image.planes[0]
        val buffer = plane.buffer
        // Copies the whole buffer capacity of the first plane, which for a JPEG image holds the
        // compressed data.
        val bytes = ByteArray(buffer.capacity())
        buffer.get(bytes)
        return bytes
    }

    fun createSurface(cameraInfo: CameraInfo): Surface {
        // A missing match throws, so callers must expect the exception; the requested resolution
        // may come back as a different supported one.
        val (size, resolution) = cameraInfo.findClosest(captureResolution, UseCase.JPEG) ?: throw IllegalStateException("Provided resolution is illegal")
        captureResolution = resolution
        captureSize = size

        // An open reader of the same size is reused with its listener re-registered; one of
        // another size is closed and replaced below.
        imageReader?.let {
            if (it.width != captureSize.width || it.height != captureSize.height) {
                it.close()
            } else {
                it.setOnImageAvailableListener(::handleImageAvailable, imageReaderHandler)
                return it.surface
            }
        }

        val imageReader = ImageReader.newInstance(
            captureSize.width, captureSize.height,
            ImageFormat.JPEG, MAX_IMAGES
        )
        imageReader.setOnImageAvailableListener(::handleImageAvailable, imageReaderHandler)
        this.imageReader = imageReader
        surface = imageReader.surface
        return imageReader.surface
    }

    fun release() {
        try {
            imageReader?.close()
            imageReader = null
            surface = null
            // quitSafely lets messages already queued finish before the looper stops.
            imageReaderThread.quitSafely()
        } catch (e: Exception) {
            DLog.error(TAG, "Issue while destroying the ImageCapture")
        }
    }
}
