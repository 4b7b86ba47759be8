package com.beltevik.sdk.camerax

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.dispatch.sync.EventHandlerHolder
import com.beltevik.sdk.common.DLog

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <T : Any> Dispatcher<T>.offerEvent(event: T) {
    try {
        // Offer drops the event when the channel is full; a closed channel throws, which is only
        // logged.
        this.channel.offer(event)
    } catch (closed: Throwable) {
        DLog.debug(
            "Dispatcher",
            "Channel retrieved send after close"
        )
    }
}


/**
 * Post event to event handler. If the event handler does not accept the post, only the block
 * is run on the calling thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <T : Any> Dispatcher<T>.postEvent(event: T, block: (() -> Unit)? = null) {
    val posted = EventHandlerHolder.eventHandler.post {
        sendEvent(event)
        block?.invoke()
    }

    // The event is dropped when not posted, but block still runs so the caller's follow-up
    // happens.
    if (posted.not()) {
        block?.invoke()
    }
}
