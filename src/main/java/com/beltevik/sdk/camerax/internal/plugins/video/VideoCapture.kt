/*
 * Encodes camera frames into an H.264 mp4. The camera writes YUV_420_888 frames to an ImageReader
 * surface. While a Recording is active, each image is copied into an encoder input buffer, and the
 * encoded output goes to a MediaMuxer track. Starting, frame arrival, stopping and release all run
 * on one handler thread, so recording needs no lock. After a stop, the reader's surface is handed
 * to the attached receiver for the next recording.
 */
package com.beltevik.sdk.camerax.internal.plugins.video

import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.common.DLog
import java.io.File

/**
 * Records the frames the camera writes to its YUV surface as H.264 into an mp4 (MediaCodec and
 * MediaMuxer). The surface stays the same across recordings; [attach] receives it again once a
 * recording has ended, so it can be configured for the next one.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class VideoCapture {
    interface OnVideoSavedListener {
        fun onVideoSaved(file: File)
        fun onError(videoCaptureError: VideoCaptureError, message: String, cause: Throwable?)
    }

    enum class VideoCaptureError { ENCODER_ERROR, FILE_IO_ERROR, RECORDING_IN_PROGRESS }

    /**
     * The one thread on which recording changes and every frame is encoded.
     */
    private val thread = HandlerThread("VideoCapture").apply { start() }
    private val handler = Handler(thread.looper)
    private var reader: ImageReader? = null
    private var receiver: ((Surface) -> Unit)? = null
    private var recording: Recording? = null

    private inner class Recording(val file: File, val size: Size, val listener: OnVideoSavedListener) {
        /**
         * If the muxer can't be created, the encoder just made is released before the exception
         * reaches startRecording.
         */
        val codec: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val muxer = try {
            MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            codec.release()
            throw e
        }
        /**
         * Muxer track, set on the encoder's first format change; -1 means the muxer was never
         * started.
         */
        var track = -1
        var frames = 0
        private val info = MediaCodec.BufferInfo()

        init {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.width, size.height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                // For example, 1920x1080 gives 1920 * 1080 * 30 * 0.45 = 27,993,600 bit/s.
                setInteger(MediaFormat.KEY_BIT_RATE, (size.width * size.height * FRAME_RATE * 0.45).toInt())
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        }

        fun encode(image: Image) {
            // If no input buffer frees up within 10 ms, the frame is dropped and not counted.
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) return
            val buffer = codec.getInputBuffer(index) ?: return
            buffer.clear()
            // I420: the Y plane, then U, then V, each read pixel by pixel with its strides
            image.planes?.forEachIndexed { plane, p ->
                val w = if (plane == 0) image.width else image.width / 2
                // Planes after the first are half size each way, so a 1280x720 image copies
                // 921,600 luma bytes and 230,400 for each chroma plane.
                val h = if (plane == 0) image.height else image.height / 2
                val src = p.buffer
                for (y in 0 until h) for (x in 0 until w) {
                    val at = y * p.rowStride + x * p.pixelStride
                    // Bytes past the source's limit, or beyond the input buffer's room, are
                    // skipped; this gives a shorter frame instead of an exception.
                    if (at < src.limit() && buffer.hasRemaining()) buffer.put(src.get(at))
                }
            }
            // Image timestamps are in nanoseconds and presentation times in microseconds.
            codec.queueInputBuffer(index, 0, buffer.position(), image.timestamp / 1000, 0)
            frames++
            drain(false)
        }

        /**
         * Without end, it returns as soon as no output is ready; with end, it keeps waiting until
         * the end-of-stream buffer comes out.
         */
        fun drain(end: Boolean) {
            while (true) {
                val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!end) return
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The muxer can only take its track and start once the encoder reports its
                        // output format; output before that is not written.
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                    }
                    index >= 0 -> {
                        val data = codec.getOutputBuffer(index)
                        if (data != null && track >= 0 && info.size > 0 &&
                            info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            muxer.writeSampleData(track, data, info)
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }

        fun finish() {
            // Output is drained while waiting, so a full encoder can free an input buffer for the
            // empty end-of-stream buffer.
            var index = codec.dequeueInputBuffer(TIMEOUT_US)
            while (index < 0) {
                drain(false)
                index = codec.dequeueInputBuffer(TIMEOUT_US)
            }
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            codec.stop()
            codec.release()
            // Stopped only if it was started, which happens only once a track has been added.
            if (track >= 0) muxer.stop()
            muxer.release()
        }
    }

    /** The surface the camera writes the frames to record into, at [size]. */
    fun createSurface(cameraInfo: CameraInfo, size: Size): Surface {
        // Closes the previous reader together with its surface.
        reader?.close()
        val newReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, MAX_IMAGES)
        newReader.setOnImageAvailableListener({ onImage(it) }, handler)
        reader = newReader
        return newReader.surface
    }

    fun activeSurface(): Surface? = reader?.surface

    /** [receiver] gets the surface each time it is ready for a new recording. */
    fun attach(receiver: (Surface) -> Unit) {
        this.receiver = receiver
    }

    fun startRecording(file: File, listener: OnVideoSavedListener) {
        handler.post {
            if (recording != null) {
                listener.onError(VideoCaptureError.RECORDING_IN_PROGRESS, "A recording is in progress", null)
                return@post
            }
            val size = reader?.let { Size(it.width, it.height) } ?: run {
                listener.onError(VideoCaptureError.ENCODER_ERROR, "No surface to record from", null)
                return@post
            }
            try {
                file.parentFile?.mkdirs()
                recording = Recording(file, size, listener)
            } catch (e: Exception) {
                listener.onError(VideoCaptureError.ENCODER_ERROR, "Unable to start the encoder: ${e.message}", e)
            }
        }
    }

    private fun onImage(reader: ImageReader) {
        val image = try {
            // Only the newest image is taken. If acquiring throws IllegalStateException, as when
            // MAX_IMAGES images are held, the frame is skipped.
            reader.acquireLatestImage()
        } catch (e: IllegalStateException) {
            null
        } ?: return
        // The image is closed whether or not a recording takes it, so the reader keeps free
        // images.
        image.use {
            try {
                recording?.encode(it)
            } catch (e: Exception) {
                DLog.error(TAG, "Unable to encode a frame", e)
            }
        }
    }

    /** Ends the recording: the mp4 is completed and the listener told, then the surface handed on. */
    fun stop() {
        handler.post {
            val current = recording ?: return@post
            // Cleared first, so a new recording can start even if finishing throws.
            recording = null
            try {
                current.finish()
                // A recording with no encoded frames has its file deleted and is reported as an
                // error.
                if (current.frames == 0) {
                    current.file.delete()
                    current.listener.onError(VideoCaptureError.ENCODER_ERROR, "No frames were recorded", null)
                } else {
                    current.listener.onVideoSaved(current.file)
                }
            } catch (e: Exception) {
                current.listener.onError(VideoCaptureError.FILE_IO_ERROR, "Unable to complete the video: ${e.message}", e)
            }
            activeSurface()?.let { surface -> receiver?.invoke(surface) }
        }
    }

    fun release() {
        handler.post {
            // A recording in progress is finished without telling its listener, and any error from
            // that is ignored.
            recording?.let { runCatching { it.finish() } }
            recording = null
            reader?.close()
            reader = null
            // quitSafely lets already posted work finish; work posted afterwards doesn't run.
            thread.quitSafely()
        }
    }

    companion object {
        private const val TAG = "VideoCapture"
        private const val FRAME_RATE = 30
        private const val MAX_IMAGES = 4
        private const val TIMEOUT_US = 10_000L
    }
}
