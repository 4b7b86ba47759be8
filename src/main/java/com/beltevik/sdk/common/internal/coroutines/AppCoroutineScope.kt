/*
 * Exposes one process-wide coroutine scope built on the global scope's context plus a handler that
 * logs uncaught coroutine exceptions.
 */
package com.beltevik.sdk.common.internal.coroutines

import androidx.annotation.RestrictTo
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object AppCoroutineScope : CoroutineScope {

    /**
     * Built once when the object initialises, and the getter returns this same context on every
     * access.
     */
    private val defaultContext: CoroutineContext = GlobalScope.coroutineContext
        .plus(CoroutineErrorHandlers.exceptionHandler)

    override val coroutineContext: CoroutineContext
        get() = defaultContext
}
