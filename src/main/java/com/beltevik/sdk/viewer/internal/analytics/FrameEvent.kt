/*
 * Base event holding a frame index and an integer timestamp; getTimestamp widens it to Long.
 */
package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
open class FrameEvent(@JvmField val frameIndex: Int = 0, @JvmField val timestamp: Int = 0) {

    fun getTimestamp(): Long {
        return timestamp.toLong()
    }
}
