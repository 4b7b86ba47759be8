/*
 * Streams readings from the device's first light sensor to one optional callback. start registers
 * an internal SensorEventListener, and each reading's first value goes to listener. stop
 * unregisters it, and close also drops the callback, so after close no reading reaches the old
 * listener even if start is called again.
 */
package com.beltevik.sdk.camerax.internal.imu

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import java.io.Closeable

@RestrictTo(RestrictTo.Scope.LIBRARY)
class LightSensorController : Closeable {

    var listener: ((Float) -> Unit)? = null
    /**
     * Null when the service is not a SensorManager; every call below then does nothing through the
     * safe calls.
     */
    private val sensorManager: SensorManager? =
        FyuseSDK.getContext().getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private val sensorListener = object : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent) {
            // For TYPE_LIGHT sensors, values[0] is the ambient illuminance in lux.
            listener?.invoke(event.values[0])
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            // do nothing.
        }
    }


    companion object {
        private const val TAG = "LightM"
        /**
         * 16,000 microseconds is about 62 readings per second; it is also passed as the maximum
         * report latency, so batched events may arrive up to one period late.
         */
        private const val SAMPLING_PERIOD_US = 16_000
    }

    fun stop() {
        sensorManager?.unregisterListener(sensorListener)
    }

    fun start() {
        // Takes the first light sensor listed; on a device without one, start registers nothing
        // and listener never fires.
        val lightSensor = sensorManager?.getSensorList(Sensor.TYPE_LIGHT)?.firstOrNull()
        if (lightSensor != null) {
            sensorManager?.registerListener(
                sensorListener,
                lightSensor,
                SAMPLING_PERIOD_US,
                SAMPLING_PERIOD_US
            )
        }
    }

    override fun close() {
        DLog.debug(TAG, "Unregistered light sensor listener")
        stop()
        // Clearing the callback means a reading already queued before unregistering finds null and
        // is dropped.
        listener = null
    }

}
