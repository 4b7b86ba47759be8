package com.beltevik.sdk.ext.carmodeflow.internal.theta.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/**
 * The THETA's live preview: a motion JPEG stream (multipart), read one JPEG frame at a time from
 * its start (FF D8) to its end (FF D9) marker; the part headers between frames are skipped.
 */
class LivePreviewStream(stream: InputStream) : Closeable {

    private val input = BufferedInputStream(stream)
    private var closed = false

    /** The stream ended or failed: no further frame comes. */
    var isStopped = false
        private set

    fun isClosed(): Boolean = closed

    /** The next frame, or null once the stream has ended. */
    fun nextFrame(): Bitmap? {
        try {
            if (!skipTo(0xD8)) return stop()
            val frame = ByteArrayOutputStream().apply { write(0xFF); write(0xD8) }
            var previous = 0
            while (true) {
                val b = input.read()
                if (b < 0) return stop()
                frame.write(b)
                if (previous == 0xFF && b == 0xD9) break
                previous = b
            }
            val bytes = frame.toByteArray()
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IOException) {
            return stop()
        }
    }

    /** Reads up to and including the marker FF [marker]; false at the end of the stream. */
    private fun skipTo(marker: Int): Boolean {
        var previous = 0
        while (true) {
            val b = input.read()
            if (b < 0) return false
            if (previous == 0xFF && b == marker) return true
            previous = b
        }
    }

    private fun stop(): Bitmap? {
        isStopped = true
        return null
    }

    override fun close() {
        closed = true
        isStopped = true
        input.close()
    }
}
