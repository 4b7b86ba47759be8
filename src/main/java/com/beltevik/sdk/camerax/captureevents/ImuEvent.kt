/*
 * Carries IMU state changes as events: either a new sensor source or a stack of recent sensor
 * events, each stamped with its creation time.
 */
package com.beltevik.sdk.camerax.captureevents

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.events.BaseEvent
import com.beltevik.sdk.camerax.internal.imu.SensorSource

import beltevik.vislib.SensorEvent

import java.util.Stack

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
sealed class ImuEvent : BaseEvent() {
    private val createdNanos = System.nanoTime()
    override val timestamp: Long
        get() = createdNanos

    class ImuProviderEvent(val provider: SensorSource) : ImuEvent()
    /**
     * The stack is held by reference, so changes made to it after the event is built show through
     * the event.
     */
    class SensorHistoryEvent(val lastStack: Stack<SensorEvent>) : ImuEvent()

}
