/*
 * Turns gravity-sensor readings into three tilt angles in radians. Building the object registers
 * it with the sensor service. Each event then replaces the angles, marks the data valid and
 * notifies the attached listener. release unregisters it and marks the data invalid again.
 */
package com.beltevik.sdk.ext.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.FyuseSDK
import kotlin.math.atan2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class OrientationSource : SensorEventListener {

    private var listener: Listener? = null
    private val mgr: SensorManager =
        FyuseSDK.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    var roll: Float = 0.0f
        private set
    var pitchShort: Float = 0.0f
        private set
    var pitchLong: Float = 0.0f
        private set
    /**
     * Stays false until the first gravity event arrives, and again after release, so angles of
     * zero are not taken as a real reading.
     */
    private var valid = false

    interface Listener {
        fun onSensorChanged()
    }

    /**
     * Registration happens on construction, so each instance stays subscribed until release is
     * called.
     */
    init {
        val sens = mgr.getDefaultSensor(Sensor.TYPE_GRAVITY)
        mgr.registerListener(this, sens, SensorManager.SENSOR_DELAY_UI)
    }

    fun attachListener(l: Listener?) {
        listener = l
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onSensorChanged(evt: SensorEvent) {
        if (evt.sensor.type != Sensor.TYPE_GRAVITY) return
        val x = evt.values[0]
        val y = evt.values[1]
        val z = evt.values[2]
        // atan2 gives values in (-π, π]; with x=0 and y=9.81 roll is 0, and with x=9.81 and y=0 it
        // is π/2.
        roll = atan2(x.toDouble(), y.toDouble()).toFloat()
        pitchShort = atan2(y.toDouble(), z.toDouble()).toFloat()
        pitchLong = atan2(x.toDouble(), z.toDouble()).toFloat()
        valid = true
        listener?.onSensorChanged()
    }

    fun release() {
        mgr.unregisterListener(this)
        valid = false
    }

    fun validData() = valid
}
