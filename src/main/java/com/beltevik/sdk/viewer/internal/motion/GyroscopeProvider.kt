package com.beltevik.sdk.viewer.internal.motion

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import androidx.annotation.RestrictTo

/**
 * A sensor motion provider for the gyroscope. This is phase-1 data for
 * the app, and provides a raw stream of data.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object GyroscopeProvider : MotionProvider() {

    /**
     * 0 means no earlier sample, so the next warmed-up sample only records its timestamp.
     */
    private var lastTimestamp: Long = 0

    override val sensorType: Int
        get() = Sensor.TYPE_GYROSCOPE

    override fun stop() {
        super.stop()
        // After a restart, the first warmed-up sample again only starts the timing.
        lastTimestamp = 0
    }

    override fun createListener(): SensorEventListener = GyroscopeListener()

    /**
     * Sets the delta time of each handled sample to the time elapsed since the
     * previous sample.
     */
    class GyroscopeListener : SensorListener(GyroscopeProvider) {
        override fun onSensorChanged(event: SensorEvent) {
            if (!checkWarmup(event)) {
                lastTimestamp = 0
                return
            }
            if (lastTimestamp == 0L) {
                // discard first broadcast after we've warmed up.
                lastTimestamp = event.timestamp
                return
            }
            val newTimestamp = event.timestamp
            val md = GyroscopeProvider.motionData
            md.timestamp = newTimestamp
            // Nanoseconds to seconds, e.g. timestamps 1000000000 and 1005000000 give 0.005.
            md.deltaTime = (newTimestamp.toDouble() - lastTimestamp) / 1000000000.0
            lastTimestamp = newTimestamp
            if (firstSample) {
                md.newSegment = true
                firstSample = false
            }

            // Forwards the filtered shared values, not the raw event values.
            processSample(GyroscopeProvider.sharedValues)
        }
    }

    init {
        motionData.phase = MotionData.PHASE_ONE
        sharedValues = FloatArray(3)
    }
}
