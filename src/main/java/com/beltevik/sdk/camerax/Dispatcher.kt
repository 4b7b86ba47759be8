package com.beltevik.sdk.camerax

import androidx.annotation.RestrictTo
import kotlinx.coroutines.channels.Channel
import proguard.KeepLib

/**
 * Marker interface for classes that has a [Channel] and can send events on.
 *
 * In order to receive events on a Dispatcher,
 * the receiver needs to implement [EventListener] and also register itself.
 *
 * Always call the super class if a method is overwritten
 * to persist the call.
 *
 * @see EventListener
 */
@KeepLib
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface Dispatcher<T : Any> : LifecycleController.LifecycleKnower {
    /**
     * The [Channel] that is used to send events.
     */
    val channel: Channel<T>

    /**
     * Dispatches an event for the current source/fabric.
     *
     * Call with super at any point!
     *
     * @param event to be sendEvent
     */
    fun sendEvent(event: T)
}
