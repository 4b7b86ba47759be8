/*
 * Defines the contract for a source that observes the lifecycle, receives events and reports
 * whether it is ready. The companion's create builds an implementation by reflection from its
 * class.
 */
package com.beltevik.sdk.camerax

import androidx.annotation.RestrictTo
import androidx.lifecycle.LifecycleObserver

import com.beltevik.sdk.camerax.events.Event

import proguard.KeepLib

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepLib
interface Source : LifecycleObserver, EventListener, LifecycleController.LifecycleKnower {
    companion object {
        /** Created with java reflection API, so cannot be obfuscated **/
        @JvmStatic
        @KeepLib
        fun <S : Source> create(
            klass: Class<S>,
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController,
        ): S = try {
            // First tries a constructor taking a Dispatcher and a LifecycleController. If that
            // lookup or call throws, it calls a public static create method with the same
            // parameters instead, passing null as the receiver.
            klass.getDeclaredConstructor(Dispatcher::class.java, LifecycleController::class.java)
                .newInstance(eventDispatcher, lifecycleController)
        } catch (e: Exception) {
            klass.getMethod("create", Dispatcher::class.java, LifecycleController::class.java)
                .invoke(null, eventDispatcher, lifecycleController) as S
        }
    }

    var eventDispatcher: Dispatcher<Event>
    override val lifecycleController: LifecycleController
    val ready: Boolean

    fun destroy()
}
