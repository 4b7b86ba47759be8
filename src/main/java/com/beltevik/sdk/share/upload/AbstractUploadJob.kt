package com.beltevik.sdk.share.upload

import java.util.concurrent.atomic.AtomicBoolean

/**
 *
 * The abstract job class required for handling upload process.
 *
 * This class provides job cancellation, bitrate calculation and ability to define upload process
 */
internal abstract class AbstractUploadJob : AutoCloseable {

    /**
     *
     * Utility class for bitrate calculation.
     */
    companion object {

        /**
         * Assumes 15 fps at 0.3 bits per pixel, e.g. 1920x1080 gives about 9,331,200 bits per
         * second.
         */
        @JvmStatic
        fun estimateAvcBitrate(width: Int, height: Int): Int {
            return (width * height * 15f * 0.3f).toInt()
        }

        /**
         * Same as AVC at 0.2 bits per pixel; 1920x1080 gives about 6,220,800.
         */
        @JvmStatic
        fun estimateHevcBitrate(width: Int, height: Int): Int {
            return (width * height * 15f * 0.2f).toInt()
        }

    }

    @Volatile
    private var running = true

    abstract suspend fun process(): Int

    private val cancelled = AtomicBoolean(false)

    fun setCancelled(value: Boolean) { cancelled.set(value) }

    val isCancelled get() = cancelled.get()

    fun setRunning(value: Boolean) { this.running = value }

    fun isRunning() = this.running

    /**
     * Stops the job; process loops check isRunning between steps.
     */
    override fun close() {
        setCancelled(true)
        setRunning(false)
    }
}
