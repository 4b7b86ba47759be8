package com.beltevik.sdk.camerax.internal.camera2

import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.captureevents.CameraInfoEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.imu.ImuProvider
import proguard.KeepLib

/**
 * Camera source that fills camera info events with data from the device's IMU sensors.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class Camera2ImuSource constructor(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) :
    Camera2Source(eventDispatcher, lifecycleController) {
    companion object {
        /**
         * Convenience method to generate a new instance of the event handler and return it.
         */
        @JvmStatic
        @KeepLib
        fun create(
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController
        ): Camera2ImuSource
                = Camera2ImuSource(eventDispatcher, lifecycleController)
    }

    /* IMU provider; cleared on destroy */
    private var imuProvider: ImuProvider? = ImuProvider(eventRouter, lifecycleController)

    /* Do not perform anything in this function */
    private fun noOp() {}

    /** Cleanup. */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun destroy() {
        imuProvider?.destroy()
        // Clearing the field makes onEvent skip the IMU fill for any event that arrives after
        // destroy.
        imuProvider = null
        super.destroy()
    }

    /**
     * The field is read once into a local because a mutable property can't be smart-cast; the null
     * check and the calls then use the same provider even if destroy clears the field meanwhile.
     */
    override fun onEvent(event: Event) {
        /* Local copy of the provider */
        val imu: ImuProvider? = imuProvider

        /* Update the info event with device data */
        if (event is CameraInfoEvent && imu != null) {
            event.focusLocked = imu.isAccelerometerAvailable()
            event.recording = imu.isGravityAvailable()
            event.torchOn = imu.isMagneticFusionReady()
        }

        /* Let the base source handle the event too */
        super.onEvent(event)
    }
}
