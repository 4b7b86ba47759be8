package com.beltevik.sdk.viewer.internal.motion

import android.hardware.SensorManager

import androidx.annotation.RestrictTo

import com.beltevik.sdk.viewer.internal.MotionListener

/**
 * MotionSource is responsible for processing sensor data.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal interface MotionSource {
    /**
     * A motion listener for this source. The motion listener will be passed
     * a packet of motion data upon each invocation of the sensor. Only one
     * motion listener can be associated with a motion source at any time. This
     * value can be set to null to unregister a listener.
     */
    var motionListener: MotionListener?

    /**
     * The type of sensor provided by this source. This value will correspond to
     * one of the values in the {@link android.hardware.Sensor} class.
     */
    val sensorType: Int

    /**
     * The [SensorManager] to use when registering for events from the sensor.
     */
    var sensorManager: SensorManager?

    /**
     * Whether or not this source is enabled.
     */
    var enabled: Boolean

    /**
     * Factor used by the low pass filter used to smooth the sensor values. A value of 1.0
     * will effectively disable low pass filtering.
     */
    var lowPassFactor: Float

    /**
     * Shutdown this motion provider. All registered listeners will be
     * unregistered and no calls to the listener will be made after this
     * method is invoked. This method also sets the motion listener to null.
     */
    fun stop()

    /**
     * These are sampling periods in microseconds, passed to SensorManager.registerListener as the
     * rate, so a larger value delivers events less often: 15000 gives about one event every 15 ms,
     * 200000 about one every 200 ms.
     */
    companion object {
        const val RATE_SLOW = 15000 // 15 msec.
        const val RATE_MEDIUM = 75000 // 75 msec.
        const val RATE_FAST = 200000 // 200 msec.
    }
}
