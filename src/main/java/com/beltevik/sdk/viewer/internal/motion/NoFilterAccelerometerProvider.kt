package com.beltevik.sdk.viewer.internal.motion

import android.hardware.Sensor

import androidx.annotation.RestrictTo

/**
 * A motion provider for the accelerometer whose low pass factor cannot be
 * changed, so no low pass filtering is applied.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object NoFilterAccelerometerProvider : MotionProvider() {
    override val sensorType: Int
        get() = Sensor.TYPE_ACCELEROMETER

    // the factor stays at its default of 1.0; new values are ignored.
    override var lowPassFactor: Float
        get() = super.lowPassFactor
        set(value) {}

    init {
        motionData.phase = MotionData.PHASE_TWO
        // lowPassFactor always reads 1.0 here, so after warm-up applyLowPass overwrites these
        // values with each new sample.
        sharedValues = FloatArray(3)
    }
}
