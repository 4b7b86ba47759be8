package com.beltevik.sdk.camerax.internal.imu

import androidx.annotation.RestrictTo
import beltevik.vislib.SensorEvent

/**
 * A source of motion samples, collected between two frames.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface SensorSource {
    /** The samples collected since the last call, oldest first. */
    fun drainSamples(): List<SensorEvent>
}
