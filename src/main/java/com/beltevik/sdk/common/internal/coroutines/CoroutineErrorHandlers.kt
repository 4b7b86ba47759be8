/*
 * Supplies one shared CoroutineExceptionHandler that logs each uncaught coroutine exception under
 * the "CaptureSDK" tag, with its message and stack trace.
 */
package com.beltevik.sdk.common.internal.coroutines

import com.beltevik.sdk.common.DLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

object CoroutineErrorHandlers {

    @JvmStatic
    val exceptionHandler: CoroutineExceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler)

    /**
     * Registering under the standard CoroutineExceptionHandler key is what lets coroutine contexts
     * find this element as their exception handler.
     */
    private class LoggingExceptionHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            DLog.error("CaptureSDK", "Uncaught coroutine exception caught: ${exception.message}", exception)
        }
    }
}
