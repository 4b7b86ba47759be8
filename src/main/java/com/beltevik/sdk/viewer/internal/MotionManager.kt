/*
 * Picks one motion provider on first use of the singleton and fans its packets out to registered
 * MotionListener objects. addListener and removeListener edit a duplicate-free list under the
 * object's lock. The provider gets a shared broadcaster once exactly one listener is present, and
 * it is stopped when none remain. Filter and enabled settings pass straight to the provider.
 */
package com.beltevik.sdk.viewer.internal

import androidx.annotation.RestrictTo

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.viewer.internal.motion.AccelerometerProvider
import com.beltevik.sdk.viewer.internal.motion.GameRotationProvider
import com.beltevik.sdk.viewer.internal.motion.GyroscopeProvider
import com.beltevik.sdk.viewer.internal.motion.MotionData
import com.beltevik.sdk.viewer.internal.motion.MotionProvider
import com.beltevik.sdk.viewer.internal.motion.NoFilterAccelerometerProvider
import com.beltevik.sdk.viewer.internal.util.SensorUtils
import com.beltevik.sdk.viewer.internal.view.BeltevikDisplayMapFactory

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY)
object MotionManager {
  private const val TAG = "MotionManager"
  /**
   * Copy-on-write lets the broadcaster iterate without the lock while listeners are added or
   * removed.
   */
  private val listeners = CopyOnWriteArrayList<MotionListener>()
  private val broadcaster: MotionListener = MotionListenerBroadcaster

  /**
   * Chosen once, in order: a specific config key forces AccelerometerProvider; native display
   * support plus a game-rotation sensor selects GameRotationProvider; otherwise a gyroscope
   * selects GyroscopeProvider; otherwise the unfiltered accelerometer is used.
   */
  private val motionStrategy: MotionProvider =
      when {
        FyuseSDK.getConfig()
            .containsKey("a1d431985ffadf1e432d16bb787113f8") -> {
          DLog.e(TAG, "Disabled motion for the viewer")
          AccelerometerProvider
        }
        BeltevikDisplayMapFactory.isNativeSupported() &&
            SensorUtils.hasGameRotationVectorSensor(FyuseSDK.getContext(), null) -> GameRotationProvider
        SensorUtils.hasGyroscope(FyuseSDK.getContext(), null) -> GyroscopeProvider
        else -> NoFilterAccelerometerProvider
      }

  @get:Synchronized
  val status: Int
    get() = motionStrategy.sensorType

  @JvmStatic
  fun setLowPassFilter(lpf: Float) {
    motionStrategy.lowPassFactor = lpf
  }

  @JvmStatic
  @Synchronized
  fun addListener(listener: MotionListener?) {
    listener?.let {
      if (!listeners.contains(it)) {
        listeners.add(it)
      }
    }
    // This check runs even for a null or duplicate argument, so with one existing listener the
    // broadcaster is attached again.
    if (listeners.size == 1) {
      motionStrategy.motionListener = broadcaster
    }
  }

  @JvmStatic
  fun setEnabled(set: Boolean) {
    motionStrategy.enabled = set
  }

  @JvmStatic
  @Synchronized
  fun removeListener(listener: MotionListener?) {
    listener?.let { listeners.remove(it) }

    if (listeners.isEmpty()) {
      motionStrategy.stop()
    }
  }

  private object MotionListenerBroadcaster : MotionListener {
    override fun onMotionPacket(motionPacket: MotionData?) {
      listeners.forEach { it.onMotionPacket(motionPacket) }
    }
  }
}
