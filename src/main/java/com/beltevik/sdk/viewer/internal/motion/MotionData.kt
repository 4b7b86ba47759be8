package com.beltevik.sdk.viewer.internal.motion

import androidx.annotation.RestrictTo

/**
 *  A POJO that contains data from a [MotionSource].
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class MotionData {
    /** Sensor event timestamp in nanoseconds.  */
    @JvmField
    var timestamp: Long = 0L
    /** Double of the difference between this and the previous timestamp in seconds.  */
    @JvmField
    var deltaTime: Double  = 0.0

    /** True if this is the first packet within a segment of motion. Defaults to false.  */
    @JvmField
    var newSegment = false
    /** The actual values from the sensor.  */
    @JvmField
    var sensorValues = FloatArray(3)

    /** Integer phase number of this motion data (1 = gyro, 2 = low-pass accel,
     * 3 = game).
     */
    @JvmField
    var phase = PHASE_ONE

    /**
     * Each provider sets phase once in its init: gyroscope 1, both accelerometer providers 2, game
     * rotation 3. One instance per provider is reused, its fields overwritten for every packet.
     */
    companion object {
        /** Gyro data phase  */
        const val PHASE_ONE = 1

        /** Low-passed accelerometer data phase  */
        const val PHASE_TWO = 2

        /** Game rotation data phase  */
        const val PHASE_THREE = 3
    }
}
