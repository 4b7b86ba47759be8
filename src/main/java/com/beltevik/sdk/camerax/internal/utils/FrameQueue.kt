package com.beltevik.sdk.camerax.internal.utils

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.ext.internal.gl.GlCommandQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Runs coroutines on a [GlCommandQueue] thread, where its EGL context is current. Work the queue
 * refuses (not yet initialised or released) runs on [Dispatchers.Default].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class FrameQueue(private val queue: GlCommandQueue) {
    val mainDispatcher: CoroutineDispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            if (!queue.trySubmit { block.run() }) Dispatchers.Default.dispatch(context, block)
        }
    }

    val queueContext: CoroutineContext get() = mainDispatcher
}
