package com.beltevik.sdk.camerax.internal.utils

import android.graphics.Bitmap
import android.hardware.camera2.params.RggbChannelVector
import androidx.annotation.RestrictTo

/**
 * Grey-world white balance on a sample of a frame.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object WhiteBalanceUtils {
    /**
     * The red and blue corrections (green stays 1) that make the [width] x [height] sample around
     * ([x], [y]), given as fractions of the bitmap, grey. Null if the sample has no red or blue.
     */
    @JvmStatic
    fun estimateTemperature(bitmap: Bitmap, x: Float, y: Float, width: Int, height: Int): FloatArray? {
        val w = width.coerceAtMost(bitmap.width)
        val h = height.coerceAtMost(bitmap.height)
        val left = ((x * bitmap.width).toInt() - w / 2).coerceIn(0, bitmap.width - w)
        val top = ((y * bitmap.height).toInt() - h / 2).coerceIn(0, bitmap.height - h)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, left, top, w, h)
        var r = 0L
        var g = 0L
        var b = 0L
        for (p in pixels) {
            r += (p shr 16) and 0xff
            g += (p shr 8) and 0xff
            b += p and 0xff
        }
        if (r == 0L || b == 0L) return null
        return floatArrayOf(g.toFloat() / r, 1f, g.toFloat() / b)
    }

    /** The camera's current [gains] with the [correction] applied. */
    @JvmStatic
    fun whiteBalanceGains(gains: RggbChannelVector?, correction: FloatArray?): RggbChannelVector? {
        if (gains == null || correction == null) return null
        return RggbChannelVector(
            gains.red * correction[0], gains.greenEven * correction[1],
            gains.greenOdd * correction[1], gains.blue * correction[2],
        )
    }
}
