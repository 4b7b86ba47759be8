/*
 * Reads the game rotation vector sensor through the base provider's default listener, which warms
 * up and low-pass filters samples before sending phase-three packets.
 */
package com.beltevik.sdk.viewer.internal.motion

import android.hardware.Sensor

import androidx.annotation.RestrictTo

/**
 * A sensor motion provider for game rotation.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object GameRotationProvider : MotionProvider() {
    override val sensorType: Int
        get() = Sensor.TYPE_GAME_ROTATION_VECTOR

    init {
        motionData.phase = MotionData.PHASE_THREE
        // Four slots, where the gyroscope and accelerometer providers use three; the warmup step
        // writes each event's values here.
        sharedValues = FloatArray(4)
    }
}
