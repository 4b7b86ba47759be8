/*
 * Wraps one camera capture result as an event whose timestamp is the result's sensor timestamp.
 */
package com.beltevik.sdk.camerax.captureevents

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.camera2.Camera2TotalCaptureResult
import com.beltevik.sdk.camerax.events.BaseEvent

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
data class CaptureResultEvent(
    val captureResult: Camera2TotalCaptureResult
) : BaseEvent() {
    /**
     * Read only on first access. Because it sits in the class body, it takes no part in equals or
     * hashCode.
     */
    private val lazyTimestamp = lazy { captureResult.sensorTimestamp }
    override val timestamp: Long by lazyTimestamp
}
