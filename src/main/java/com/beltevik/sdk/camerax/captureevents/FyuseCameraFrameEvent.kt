/*
 * Wraps a camera frame with a mutable metadata map and takes its timestamp lazily from the frame.
 */
package com.beltevik.sdk.camerax.captureevents

import android.os.SystemClock
import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.events.BaseEvent
import com.beltevik.sdk.camerax.internal.utils.TimeBase
import com.beltevik.sdk.common.ext.FyuseCameraFrame

import java.util.HashMap

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
data class FyuseCameraFrameEvent constructor(
    val fyuseCameraFrame: FyuseCameraFrame,
    val metaData: HashMap<String, Any?> = HashMap()
) : BaseEvent() {
    private val lazyTimestamp = lazy { fyuseCameraFrame.timestamp }
    override val timestamp: Long by lazyTimestamp

    /**
     * For MONOTONIC, the current gap between elapsedRealtimeNanos and nanoTime is subtracted. With
     * elapsed realtime 5000, nanoTime 3000 and a timestamp of 4500, the result is 2500. Any other
     * time base returns the value unchanged, and the gap is sampled anew at each call.
     */
    companion object {
        /** A sensor [timestamp] (elapsed realtime, ns) on the frames' [timeBase]. */
        @JvmStatic
        fun convertTimestamp(timestamp: Double, timeBase: TimeBase): Double =
            if (timeBase == TimeBase.MONOTONIC) timestamp - (SystemClock.elapsedRealtimeNanos() - System.nanoTime()) else timestamp
    }
}
