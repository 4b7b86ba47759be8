/*
 * Small helpers for packed colors and minimum coroutine timing.
 */
package com.beltevik.sdk.ext.utils

import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.annotation.RestrictTo
import androidx.core.graphics.ColorUtils
import kotlinx.coroutines.delay

/**
 * Replaces only the alpha byte of a packed ARGB color; 0xFFFF0000 alpha 128 gives 0x80FF0000.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal infix fun @receiver:ColorInt Int.alpha(@IntRange(from = 0, to = 255) alpha : Int) : Int =
    ColorUtils.setAlphaComponent(this, alpha)

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal suspend inline fun atLeast(timeMs: Int = 150, action: () -> Unit) {
    // If action took 40 ms with the default 150, the caller then suspends 110 ms more; a slower
    // action adds no delay.
    val start = System.currentTimeMillis()
    action()
    (timeMs - (System.currentTimeMillis() - start))
        .takeIf { it > 0 }
        ?.let { delay(it) }
}
