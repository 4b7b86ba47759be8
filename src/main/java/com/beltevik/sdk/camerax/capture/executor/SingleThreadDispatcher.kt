/*
 * Holds one coroutine dispatcher backed by a single-thread pool, so dispatched work runs one task
 * at a time.
 */
package com.beltevik.sdk.camerax.capture.executor

import androidx.annotation.RestrictTo
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Dedicated thread dispatcher
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object SingleThreadDispatcher {

    /**
     * The empty body still initializes the object, creating the executor ahead of first use.
     */
    @JvmStatic
    fun warmUp() {
        // No-op
    }

    @JvmStatic
    val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
}
