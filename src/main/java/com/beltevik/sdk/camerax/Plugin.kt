/*
 * Defines the contract for a plugin that observes the lifecycle, listens for events and holds a
 * mutable set of child plugins. The plus and minus operators edit that set. sendEvent dispatches
 * an event from a coroutine in the controller's scope, on the event handler's main dispatcher by
 * default, and then runs an optional block.
 */
package com.beltevik.sdk.camerax

import androidx.annotation.RestrictTo
import androidx.lifecycle.LifecycleObserver

import com.beltevik.sdk.camerax.dispatch.sync.EventHandlerHolder
import com.beltevik.sdk.camerax.events.Event

import kotlin.coroutines.CoroutineContext

import proguard.KeepPublic

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepPublic
interface Plugin : LifecycleObserver, EventListener, LifecycleController.LifecycleKnower {
    val plugins: MutableSet<Plugin>
    val eventDispatcher: Dispatcher<Event>
    override val lifecycleController: LifecycleController

    /**
     * Returns the added plugin, not this. So a + b + c adds b to a's set and then adds c to b's
     * set.
     */
    operator fun plus(plugin: Plugin): Plugin = plugin.also { plugins.add(it) }
    operator fun plus(plugins: List<Plugin>) {
        plugins.let { this.plugins.addAll(it) }
    }

    operator fun minus(plugin: Plugin): Plugin = plugin.also { plugins.remove(it) }

    fun Plugin.sendEvent(
        event: Event,
        coroutineContext: CoroutineContext = EventHandlerHolder.mainDispatcher,
        block: (suspend () -> Unit)? = null,
    ) {
        this.launch(context = coroutineContext) {
            this@sendEvent.eventDispatcher.sendEvent(event)
            block?.invoke()
        }
    }

    suspend fun destroy()
}
