/*
 * Announces a rendering SurfaceTexture and its width and height, stamped with its creation time
 * from System.nanoTime.
 */
package com.beltevik.sdk.camerax.captureevents

import android.graphics.SurfaceTexture

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.events.BaseEvent

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
data class RenderSurfaceEvent(
    val surface: SurfaceTexture,
    val width: Int,
    val height: Int
) : BaseEvent() {
    /**
     * Kept out of the data class constructor, so equality depends only on surface, width and
     * height.
     */
    private val createdNanos = System.nanoTime()
    override val timestamp: Long
        get() = createdNanos
}
