/*
 * Gathers raw motion samples for the frame pipeline. While the lifecycle is started, a listener
 * turns each accelerometer, gyroscope, gravity or magnetic reading into a SensorEvent and queues
 * it in samples. A consumer takes them in batches through drainSamples. Each start registers the
 * default sensor of each type and posts an ImuProviderEvent naming this provider as the source to
 * drain.
 */
package com.beltevik.sdk.camerax.internal.imu

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import beltevik.vislib.SensorEvent
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.captureevents.ImuEvent
import com.beltevik.sdk.camerax.offerEvent
import com.beltevik.sdk.common.FyuseSDK
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Collects accelerometer, gyroscope, gravity and magnetic samples while the lifecycle is started,
 * and announces itself to [dispatcher] as the [SensorSource] of the frames.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ImuProvider(
    private val dispatcher: Dispatcher<Any>,
    private val lifecycleController: LifecycleController,
) : SensorSource, LifecycleObserver {
    /**
     * Null if the service is missing, which turns registration, the availability checks and stop
     * into no-ops.
     */
    private val sensorManager =
        FyuseSDK.getContext().getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    /**
     * A concurrent queue, so readings can be added by the sensor callback while another thread
     * drains them, without a lock.
     */
    private val samples = ConcurrentLinkedQueue<SensorEvent>()
    private val types = mapOf(
        Sensor.TYPE_ACCELEROMETER to SensorEvent.Type.ACCELEROMETER,
        Sensor.TYPE_GYROSCOPE to SensorEvent.Type.GYROSCOPE,
        Sensor.TYPE_GRAVITY to SensorEvent.Type.GRAVITY,
        Sensor.TYPE_MAGNETIC_FIELD to SensorEvent.Type.MAGNETIC_FIELD,
    )
    /**
     * Sensor types that have delivered at least one reading; never cleared, not even by destroy.
     */
    private val seen = HashSet<Int>()

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: android.hardware.SensorEvent) {
            val type = types[event.sensor.type] ?: return
            synchronized(seen) { seen.add(event.sensor.type) }
            // Timestamps stay in nanoseconds; the frame sync converts them to the frame clock.
            samples.add(SensorEvent().also {
                it.type = type
                it.timestamp = event.timestamp.toDouble()
                it.data = DoubleArray(event.values.size) { i -> event.values[i].toDouble() }
            })
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    init {
        lifecycleController.register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        types.keys.forEach { type ->
            sensorManager?.getDefaultSensor(type)?.let {
                sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_FASTEST)
            }
        }
        dispatcher.offerEvent(ImuEvent.ImuProviderEvent(this))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        sensorManager?.unregisterListener(listener)
    }

    override fun drainSamples(): List<SensorEvent> {
        val drained = ArrayList<SensorEvent>()
        // Polls until the queue is empty. A reading added during the loop lands in this batch or
        // the next, never in both.
        while (true) drained.add(samples.poll() ?: break)
        return drained
    }

    fun isAccelerometerAvailable() = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null

    fun isGravityAvailable() = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY) != null

    /** Magnetic fusion is ready once a magnetic sample has arrived. */
    fun isMagneticFusionReady() = synchronized(seen) { Sensor.TYPE_MAGNETIC_FIELD in seen }

    /**
     * Unregisters the listener and leaves the lifecycle, so a later ON_START can't re-register it,
     * then drops any undrained samples.
     */
    fun destroy() {
        stop()
        lifecycleController.unregister(this)
        samples.clear()
    }
}
