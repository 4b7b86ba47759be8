/*
 * Shows a live MJPEG preview on a SurfaceView. setSource stores a LivePreviewStream and an
 * optional disconnect callback, and play starts a JpegStreamThread that pulls a Bitmap from
 * nextFrame, scales it to the surface and draws it, over and over. The view and the worker share
 * the stream, the callback, existSurface and the display size. play, stopPlay and setSource lock
 * on the view, while size updates and drawing lock on the SurfaceHolder. If no frame arrives for
 * two seconds, or streaming throws, playback stops and the callback captured before the stop is
 * called.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.theta.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.annotation.Keep
import androidx.annotation.RestrictTo

import com.beltevik.sdk.ext.utils.safeRunBlocking

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * MJpegView is used to display MJPEG format live preview images coming from
 * the Ricoh THETA.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@Keep
class MJpegView : SurfaceView, SurfaceHolder.Callback {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * This is replaced on each play and set to null by stopPlay, which is how the worker's finally
     * block tells whether a newer thread has taken over.
     */
    private var mJpegViewThread: JpegStreamThread? = null
    private var mJpegInputStream: LivePreviewStream? = null
    private var existSurface: Boolean = false
    /**
     * Surface size in pixels used by computeDisplayRect; surfaceChanged updates it under the
     * holder lock.
     */
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0
    /**
     * Called after playback stops because of a frame timeout or a streaming exception; stopPlay
     * clears it, so code that wants to notify must read it before stopping.
     */
    private var disconnectListener: (() -> Unit)? = null

    /**
     * Only drops the reference and makes no close call on the stream; the worker skips reading on
     * any pass where it finds null.
     */
    private fun closeInputStream() {
        mJpegInputStream = null
    }

    private fun init() {
        holder.addCallback(this)
        isFocusable = true
        // Width and height are normally 0 before layout, so these stay 0 until surfaceChanged
        // reports the real size.
        displayWidth = width
        displayHeight = height
    }

    @Synchronized
    private fun play() {
        // stopPlay clears both the stream and the listener, so they are saved here and restored
        // after any running thread is stopped.
        val source = mJpegInputStream
        val listener = disconnectListener
        if (mJpegViewThread != null) stopPlay()
        mJpegInputStream = source
        disconnectListener = listener
        // stopPlay has just set mJpegViewThread to null, so thread is null here, and a fresh
        // JpegStreamThread is started and recorded.
        val thread = mJpegViewThread
        this.mJpegInputStream?.let {
            if (thread != null && thread.state == Thread.State.NEW) thread.start()
            else {
                stopPlay()
                JpegStreamThread(holder).run {
                    start()
                    mJpegViewThread = this
                }
            }
        }
    }

    @Synchronized
    private fun stopPlay() {
        mJpegViewThread?.run {
            // The listener is cleared before stopping, so a deliberate stop does not trigger it.
            disconnectListener = null
            stopRunning()
            mJpegViewThread = null
            closeInputStream()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        synchronized(holder) {
            this@MJpegView.displayWidth = width
            this@MJpegView.displayHeight = height
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        existSurface = true
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        existSurface = false
        stopPlay()
    }

    /**
     * Set a stream for this view.
     */
    @Synchronized
    fun setSource(
        source: LivePreviewStream?,
        disconnectListener: (() -> Unit)? = null
    ) {
        // A null source stops playback; a non-null one replaces the current stream and restarts
        // the worker through play.
        this.disconnectListener = disconnectListener
        if (source == null) {
            stopPlay()
        } else {
            mJpegInputStream = source
            play()
        }
    }

    /**
     * The thread streaming and drawing JPEG images to the canvas.
     *
     */
    private inner class JpegStreamThread(private val surfaceHolder: SurfaceHolder) : Thread() {
        /**
         * Checked on each loop pass and after each frame read; stopPlay sets it false through
         * stopRunning.
         */
        private var running: Boolean = true
        fun stopRunning() {
            running = false
        }

        override fun run() {
            var frame: Bitmap? = null
            var destRect: Rect? = null
            var canvas: Canvas? = null
            try {
                try {
                    while (running) {
                        mJpegInputStream?.let { inputStream ->
                            if (existSurface && !inputStream.isClosed()) {
                                try {
                                    safeRunBlocking {
                                        if (!inputStream.isClosed()) {
                                            // disconnect if no frame arrives within two seconds
                                            val timeout = async(Dispatchers.IO) {
                                                // If nextFrame has not returned after 2000 ms, this
                                                // coroutine is still active, so it stops playback
                                                // and calls the listener it read before stopPlay
                                                // cleared it.
                                                delay(2_000)
                                                if (isActive) {
                                                    val listener = disconnectListener
                                                    stopPlay()
                                                    listener?.invoke()
                                                }
                                            }.apply { start() }
                                            if (!inputStream.isClosed()) {
                                                frame = inputStream.nextFrame()
                                                timeout.cancel()
                                                // If playback was stopped while waiting for the
                                                // frame, the frame is not drawn.
                                                if (!running) return@safeRunBlocking
                                                val bitmapofthetaView = frame
                                                    ?: throw RuntimeException("Could not get the image from the device")

                                                // lockCanvas returns null when the surface cannot be
                                                // locked, and in that case canvas?.let skips the
                                                // drawing.
                                                canvas = surfaceHolder.lockCanvas()
                                                synchronized(surfaceHolder) {
                                                    try {
                                                        canvas?.let {
                                                            destRect = computeDisplayRect(
                                                                bitmapofthetaView.width,
                                                                bitmapofthetaView.height
                                                            )

                                                            canvas?.drawColor(Color.BLACK)

                                                            canvas?.drawBitmap(
                                                                bitmapofthetaView, null,
                                                                destRect!!, Paint()
                                                            )
                                                        }
                                                    } catch (e: IOException) {
                                                        e.stackTrace
                                                        running = false
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    // Runs on every pass that gets this far, so a locked canvas is
                                    // posted even when drawing fails, and the frame bitmap is
                                    // recycled.
                                    canvas?.let { surfaceHolder.unlockCanvasAndPost(it) }
                                    canvas = null
                                    frame?.recycle()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including a null frame or a failure inside nextFrame, ends
                    // streaming; the listener is read before stopPlay clears it.
                    val listener = disconnectListener
                    stopPlay()
                    listener?.invoke()
                }
                // After the loop ends, the surface is painted black once so the last frame does
                // not stay visible.
                canvas = surfaceHolder.lockCanvas()
                synchronized(surfaceHolder) { canvas?.drawColor(Color.BLACK) }
                canvas?.let { surfaceHolder.unlockCanvasAndPost(it) }
            } finally {
                // Drops the stream reference when the thread exits, unless a newer thread now
                // plays it.
                synchronized(this@MJpegView) {
                    if (mJpegViewThread == null || mJpegViewThread === this) closeInputStream()
                }
            }
        }

        /**
         * Keeps the frame's aspect ratio. The height comes from the full display width, and if
         * that is too tall it is capped at the display height. For example, a 1920x960 frame on a
         * 1080x1920 display gives a height of 540 and a top of 960-270=690, so the result is
         * Rect(0,690,1080,1230). The result always spans the full display width and is centered
         * vertically.
         */
        private fun computeDisplayRect(bmpWidth: Int, bmpHeight: Int): Rect {
            val ratio = bmpWidth.toFloat() / bmpHeight
            var targetWidth = this@MJpegView.displayWidth
            var targetHeight = (targetWidth / ratio).toInt()
            if (targetHeight > this@MJpegView.displayHeight) {
                targetHeight = this@MJpegView.displayHeight
                targetWidth = (targetHeight * ratio).toInt()
            }
            val cX = this@MJpegView.displayWidth / 2
            val tcX = targetWidth / 2
            val dcY = this@MJpegView.displayHeight / 2
            val tcY = targetHeight / 2
            val t = dcY - tcY
            return Rect(0, t, this@MJpegView.displayWidth, t + targetHeight)
        }
    }
}
