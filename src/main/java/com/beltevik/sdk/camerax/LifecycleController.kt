/*
 * Ties a coroutine scope to an Android Lifecycle. From construction the controller observes the
 * lifecycle itself and cancels its supervisor job on ON_DESTROY, so coroutines launched in it end
 * with the owner. Other observers are added and removed through it, with failures logged instead
 * of thrown. The nested interface lets implementers launch work in this scope and check the
 * lifecycle state.
 */
package com.beltevik.sdk.camerax

import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import proguard.KeepLib

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepLib
class LifecycleController(
    internal val lifecycle: Lifecycle,
    handler: (e: Throwable?) -> Unit,
) : LifecycleObserver, CoroutineScope {

    /**
     * With a SupervisorJob, one failed child does not cancel its siblings. The handler runs once
     * when the job finishes: it gets null on normal completion and the cause on cancellation or
     * failure.
     */
    private var job: Job = SupervisorJob().apply { invokeOnCompletion(handler) }

    /*
    The context for this scope consists of:
        * main thread
        * job
        * exception handler that catches all coroutine exceptions that reach into the scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + CoroutineErrorHandlers.exceptionHandler

    init {
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(source: LifecycleOwner) {
        // The job is never replaced here, so anything launched in this scope after destroy is
        // cancelled at once.
        job.cancel()
    }

    fun register(lifecycleObserver: LifecycleObserver) {
        try {
            lifecycle.addObserver(lifecycleObserver)
        } catch (e: Exception) {
            DLog.error("Lifecycle", "Failed to register observer. ${e.message}")
        }
    }

    /**
     * Only stops this controller from observing the lifecycle. The job is left running, so a later
     * ON_DESTROY no longer cancels it.
     */
    fun release() {
        lifecycle.removeObserver(this)
    }

    fun unregister(lifecycleObserver: LifecycleObserver) {
        try {
            lifecycle.removeObserver(lifecycleObserver)
        } catch (e: Exception) {
            DLog.warn("Lifecycle", "Failed to remove observer. ${e.message}")
        }
    }

    @KeepLib
    interface LifecycleKnower {
        val lifecycleController: LifecycleController

        /**
         * The block gets the receiver itself, not the coroutine scope. The context and start
         * arguments pass straight through to launch on the controller.
         */
        fun LifecycleKnower.launch(
            context: CoroutineContext = EmptyCoroutineContext,
            start: CoroutineStart = CoroutineStart.DEFAULT,
            block: suspend (LifecycleKnower) -> Unit,
        ) {
            lifecycleController.launch(context, start) {
                block(this@LifecycleKnower)
            }
        }

        fun LifecycleKnower.isAtLeast(state: Lifecycle.State): Boolean =
            lifecycleController.lifecycle.currentState.isAtLeast(state)
    }
}
