/*
 * Marks the start and stop of a capture session as events with no payload, each stamped with
 * System.nanoTime when it is built.
 */
package com.beltevik.sdk.camerax.captureevents

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.events.BaseEvent

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
sealed class SessionEvent : BaseEvent() {
    private val createdNanos = System.nanoTime()
    override val timestamp: Long
        get() = createdNanos

    class SessionStartEvent : SessionEvent()
    class SessionStopEvent : SessionEvent()
}
