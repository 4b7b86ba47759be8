package com.beltevik.sdk.camerax.internal.utils

import android.os.SystemClock
import androidx.annotation.RestrictTo
import kotlin.math.abs

/**
 * The clock a timestamp was taken on: camera frames come on either clock, sensor samples on
 * [REALTIME] (elapsed realtime, counting deep sleep).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
enum class TimeBase {
    TIME_BASE_UNKNOWN, REALTIME, MONOTONIC;

    companion object {
        /** The clock whose current reading is nearest to [timestamp] (ns). */
        @JvmStatic
        fun fromTimestamp(timestamp: Long): TimeBase {
            val realtime = abs(SystemClock.elapsedRealtimeNanos() - timestamp)
            val monotonic = abs(System.nanoTime() - timestamp)
            return if (realtime <= monotonic) REALTIME else MONOTONIC
        }
    }
}
