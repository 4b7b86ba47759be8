/*
 * Turns OrientationEventListener readings into the nearest quarter turn. A DeviceOrientationEvent
 * is posted only when that quarter changes. The listener runs between ON_START and ON_STOP of the
 * registered lifecycle.
 */
package com.beltevik.sdk.camerax.internal.imu

import android.view.OrientationEventListener
import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.captureevents.DeviceOrientationEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.offerEvent
import com.beltevik.sdk.common.FyuseSDK

/**
 * Posts the device orientation, rounded to 0, 90, 180 or 270 degrees, each time it changes while
 * the lifecycle is started.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class DeviceOrientationProvider(
    private val dispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController,
) : LifecycleObserver {
    /**
     * -1 matches no rounded value, so the first known reading is always posted.
     */
    private var orientation = -1

    private val listener = object : OrientationEventListener(FyuseSDK.getContext()) {
        override fun onOrientationChanged(degrees: Int) {
            if (degrees == ORIENTATION_UNKNOWN) return
            // Adding 45 before the integer division rounds to the nearest 90, and % 4 folds 360
            // back to 0. For example, 350 gives 395 / 90 = 4, hence 0; 100 gives 90; 224 gives
            // 180; 225 gives 270.
            val rounded = (degrees + 45) / 90 % 4 * 90
            if (rounded != orientation) {
                orientation = rounded
                dispatcher.offerEvent(DeviceOrientationEvent(rounded))
            }
        }
    }

    init {
        lifecycleController.register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        listener.enable()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        listener.disable()
    }
}
