package com.beltevik.sdk.viewer.internal.motion

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import androidx.annotation.RestrictTo

/**
 * A motion provider for the accelerometer whose listener ignores all sensor events.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object AccelerometerProvider : MotionProvider() {

    override val sensorType: Int
        get() = Sensor.TYPE_ACCELEROMETER

    /**
     * The sensor is still registered at every rate change, but its events are dropped, so no
     * packets reach the motion listener and the rate never adapts to motion.
     */
    override fun createListener(): SensorEventListener = NoOpSensorListener()

    init {
        motionData.phase = MotionData.PHASE_TWO
        sharedValues = FloatArray(3)
    }

    /**
     * A NO-OP sensor listener that ignores all events.
     */
    internal class NoOpSensorListener : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        override fun onSensorChanged(sensorEvent: SensorEvent) {}
    }
}
