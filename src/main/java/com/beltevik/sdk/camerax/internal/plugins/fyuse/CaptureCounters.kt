package com.beltevik.sdk.camerax.internal.plugins.fyuse

import com.beltevik.sdk.common.DLog
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts of finished fyuse captures by outcome; [flush] logs them.
 */
object CaptureCounters {
    val successfulCaptures = AtomicInteger()
    val failedFinalizations = AtomicInteger()
    val failedCaptures = AtomicInteger()

    fun flush() {
        DLog.e("FyuseSDK", "su: $successfulCaptures, ff: $failedFinalizations, fc: $failedCaptures")
    }
}
