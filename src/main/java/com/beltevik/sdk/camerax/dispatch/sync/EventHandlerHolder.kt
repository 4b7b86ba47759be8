/*
 * Starts one background HandlerThread when the object is first used, and exposes its Handler plus
 * a lazily built coroutine dispatcher that runs on that same thread.
 */
package com.beltevik.sdk.camerax.dispatch.sync

import android.os.Handler
import android.os.HandlerThread
import androidx.annotation.RestrictTo
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object EventHandlerHolder {
    private val eventThread = HandlerThread("EventHandlerThread")
    val eventHandler: Handler

    private val mainDispatcherLazy = lazy { eventHandler.asCoroutineDispatcher("EventHandler") }

    @JvmStatic
    val mainDispatcher: MainCoroutineDispatcher
        get() = mainDispatcherLazy.value

    /**
     * The empty body is intentional: a Java call forces the object's init block to run, which
     * starts the thread.
     */
    @JvmStatic
    fun initialize() { /* for manual calls from java code */ }

    init {
        eventThread.start()
        // The looper exists only after start(), so these two steps must stay in this order.
        eventHandler = Handler(eventThread.looper)
    }

}
