package com.beltevik.sdk.camerax

import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.events.Event
import proguard.KeepLib

/**
 *
 * Listens to events from [Dispatcher].
 *
 * Usually either [Source] or [Fabric].
 */
@KeepLib
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun interface EventListener {
    /**
     * Called on every event that was
     * sendEvent on the same [Dispatcher].
     *
     * Call with super at any point!
     *
     * @param event the [Event] that was sent.
     */
    fun onEvent(event: Event)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun EventListener?.deliverEvent(event: Event) {
    // Skips null listeners and the listener whose class sent the event, so senders do not receive
    // their own events.
    if (this != null && this::class.java != event.source) this.onEvent(event)
}
