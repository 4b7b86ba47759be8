/*
 * Carries a device orientation value as an event stamped with its creation time.
 */
package com.beltevik.sdk.camerax.captureevents

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.events.BaseEvent

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
data class DeviceOrientationEvent(
    val deviceOrientation: Int
) : BaseEvent() {
    /**
     * Declared in the body, so two events with equal orientations compare equal whatever their
     * timestamps.
     */
    private val createdNanos = System.nanoTime()
    override val timestamp: Long
        get() = createdNanos
}
