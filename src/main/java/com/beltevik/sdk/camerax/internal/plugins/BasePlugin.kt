/*
 * Base plugin that registers itself with the lifecycle controller when constructed and passes
 * calls on to child plugins. destroy unregisters on the main thread, then destroys each child.
 * onEvent forwards every event to each child. Subclasses overriding either method must call super
 * to keep that propagation.
 */
package com.beltevik.sdk.camerax.internal.plugins

import androidx.annotation.CallSuper
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.Plugin
import com.beltevik.sdk.camerax.events.Event
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class BasePlugin(
    final override val eventDispatcher: Dispatcher<Event>,
    final override val lifecycleController: LifecycleController
) : Plugin {

    /**
     * Insertion-ordered set, so children get events and destroy calls in the order they were
     * added, and a plugin equal to one already present is not added twice.
     */
    override val plugins: MutableSet<Plugin> = mutableSetOf()

    /**
     * Lets subclasses reach the dispatcher from background coroutines; get() returns null once the
     * referent has been collected.
     */
    val weakDispatcher = WeakReference(eventDispatcher)
    val weakLifecycleController = WeakReference(lifecycleController)

    init {
        // The controller holds this plugin from construction until destroy unregisters it.
        lifecycleController.register(this)
    }

    @CallSuper
    override suspend fun destroy() {
        // Only the unregister call runs on Main; child destruction resumes on the caller's
        // context.
        withContext(Dispatchers.Main) {
            lifecycleController.unregister(this@BasePlugin)
        }
        plugins.forEach { it.destroy() }
    }

    @CallSuper
    override fun onEvent(event: Event): Unit = plugins.forEach { it.onEvent(event) }

}
