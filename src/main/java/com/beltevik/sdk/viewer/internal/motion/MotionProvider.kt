package com.beltevik.sdk.viewer.internal.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Process

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.viewer.internal.MotionListener

/**
 * An abstract motion source implementation that registers for a raw sensor and
 * forwards its values to the motion listener. Enabling the source switches the
 * sensor to [MotionSource.RATE_FAST]. While the source is not enabled, a long run
 * of quiet samples switches the sensor to [MotionSource.RATE_MEDIUM] and the next
 * notable sample switches it back to [MotionSource.RATE_SLOW].
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal abstract class MotionProvider : MotionSource {

    /**
     * Counts consecutive quiet samples; any notable sample and each switch to the medium rate
     * reset it to 0.
     */
    private var sampleCount: Int = 0
    private var fastMode: Boolean = false
    /**
     * -1 means no registration yet, so the first applyRate call registers whatever rate it is
     * given.
     */
    private var currentRate = -1

    /**
     * Sensor callbacks run on this background thread through handler, not on the caller's thread.
     */
    private val sensorThread = HandlerThread(MotionProvider::class.java.simpleName, Process.THREAD_PRIORITY_BACKGROUND)
    private var handler: Handler? = null
    private var listener: SensorEventListener? = null
    override var lowPassFactor: Float = 1.0f
    @JvmField
    internal val motionData = MotionData()
    /**
     * This provider's filter state. Its init sizes it for the values its sensor sends, and only
     * its own listeners read and write it.
     */
    internal lateinit var sharedValues: FloatArray

    override var sensorManager: SensorManager? = null

    override var motionListener: MotionListener? = null
        set(value) {
            field = value
            // Setting a listener registers at the slow rate, which does nothing if that rate is
            // already current; clearing the listener keeps the registration.
            if (value != null && sensorThread.isAlive) {
                applyRate(MotionSource.RATE_SLOW)
            }
        }

    override var enabled: Boolean = false
        set(enabled) {
            // Assigning the same value again changes nothing.
            if (enabled == field) {
                return
            }
            field = enabled
            val newRate: Int
            if (enabled) {
                if (fastMode && currentRate == MotionSource.RATE_FAST) {
                    return
                }
                fastMode = true
                newRate = MotionSource.RATE_FAST
            } else {
                fastMode = false
                newRate = MotionSource.RATE_SLOW
            }
            applyRate(newRate)
        }

    init {
        if (!sensorThread.isAlive) {
            sensorThread.start()
            handler = Handler(sensorThread.looper)
        }
        // Without a context, sensorManager stays null and every register and unregister call is
        // skipped.
        FyuseSDK.getContext()?.let { context ->
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
    }

    /**
     * Synchronized because this runs both from the property setters and from processSample on the
     * sensor thread.
     */
    @Synchronized
    private fun applyRate(sensorsRate: Int) {
        if (currentRate == sensorsRate) {
            return
        }

        currentRate = sensorsRate

        val oldListener = listener
        val newListener = createListener()
        listener = newListener

        // The new listener is registered before the old one is removed, so events keep arriving
        // during the switch; a negative rate only removes the old one.
        if (sensorsRate >= 0) {
            sensorManager?.registerListener(
                newListener,
                sensorManager?.getDefaultSensor(sensorType),
                sensorsRate,
                handler)
        }

        if (oldListener != null) {
            sensorManager?.unregisterListener(oldListener)
        }
    }

    @VisibleForTesting
    internal fun applyLowPass(values: FloatArray, listenerOutput: FloatArray?) {
        // Each output moves toward the new value by lowPassFactor of the gap, e.g. factor 0.25,
        // old 4, new 8 gives 5; factor 1.0 copies the new value. listenerOutput must be at least
        // as long as values.
        listenerOutput ?: return
        var i = 0
        for (newVal in values) {
            listenerOutput[i] += lowPassFactor * (newVal - listenerOutput[i])
            ++i
        }
    }

    override fun stop() {
        listener?.let {
            sensorManager?.unregisterListener(it)
            listener = null
        }
        motionListener = null
        // Reset so the next applyRate call registers again, even at the previous rate.
        currentRate = -1
    }

    /**
     * applyRate calls this for every rate change, so each change starts a fresh listener with its
     * own warm-up.
     */
    internal open fun createListener(): SensorEventListener? = SensorListener(this)

    /**
     * Basic listener that can be extended for various sensor types.
     */
    internal open class SensorListener(private val provider: MotionProvider) : SensorEventListener {

        var warmupCount = 0L
        var firstSample = true

        // Returns false for the first INITIAL_SAMPLE_COUNT samples, which are copied unfiltered
        // into sharedValues to seed the filter; from the 21st sample on it filters and returns
        // true.
        protected fun checkWarmup(event: SensorEvent): Boolean {
            var warmedUp = false
            warmupCount++
            // the first samples are copied as they are, later ones go through the low pass filter.
            if (warmupCount > INITIAL_SAMPLE_COUNT) {
                warmedUp = true
                provider.applyLowPass(event.values, provider.sharedValues)
            } else {
                System.arraycopy(event.values, 0, provider.sharedValues, 0, event.values.size)
            }
            return warmedUp
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            // no op
        }

        override fun onSensorChanged(event: SensorEvent) {
            // Warm-up samples never reach the motion listener.
            if (!checkWarmup(event)) {
                return
            }
            val md = provider.motionData
            md.timestamp = event.timestamp
            if (firstSample) {
                md.newSegment = true
                firstSample = false
            }

            processSample(event.values)
        }

        fun processSample(sensorValues: FloatArray) {
            // a notable sample returns to the slow rate, a long quiet run switches to the medium rate.
            provider.motionData.sensorValues = sensorValues
            // Reads indices 0 to 2, so every sample passed here needs at least three values.
            val packetSum = Math.abs(sensorValues[0]) + Math.abs(sensorValues[1]) + Math.abs(sensorValues[2])
            if (packetSum > 0.01f) {
                provider.sampleCount = 0
                if (provider.fastMode && !provider.enabled) {
                    provider.fastMode = false
                    provider.applyRate(MotionSource.RATE_SLOW)
                }
            } else {
                // The 101st quiet sample in a row applies the medium rate and sets fastMode, so
                // the next notable sample while disabled returns to the slow rate.
                provider.sampleCount++
                if (provider.sampleCount > STABLE_SAMPLE_COUNT) {
                    // start the sensors in quiet mode.
                    provider.sampleCount = 0
                    provider.fastMode = true
                    provider.applyRate(MotionSource.RATE_MEDIUM)
                }
            }

            provider.motionListener?.onMotionPacket(provider.motionData)
        }

        companion object {
            private const val STABLE_SAMPLE_COUNT = 100
        }
    }

    companion object {
        const val INITIAL_SAMPLE_COUNT = 20
    }
}
