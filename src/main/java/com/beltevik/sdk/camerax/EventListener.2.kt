package com.beltevik.sdk.camerax

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.events.Event

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun EventListener?.deliverEvent(event: Event) {
    // Skips null listeners and the listener whose class sent the event, so senders do not receive
    // their own events.
    if (this != null && this::class.java != event.source) this.onEvent(event)
}
