/*
 * Sums the nanoseconds each frame took, whether timed by measure or passed to add, and reports
 * their mean in milliseconds.
 */
package com.beltevik.sdk.camerax.internal.utils

import androidx.annotation.RestrictTo

/**
 * Processing time per frame, measured around each frame's processing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class FrameStats {
    private var totalNanos = 0L
    private var count = 0

    inline fun <T> measure(block: () -> T): T {
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            add(System.nanoTime() - start)
        }
    }

    @Synchronized
    fun add(nanos: Long) {
        totalNanos += nanos
        count++
    }

    /**
     * With no samples the average is 0.0; three frames totalling 45,000,000 ns give 15.0 ms.
     */
    @Synchronized
    fun averageProcessingMs(): Double = if (count == 0) 0.0 else totalNanos / 1e6 / count
}
