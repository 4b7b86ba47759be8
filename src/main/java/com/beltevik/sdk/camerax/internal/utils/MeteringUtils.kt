package com.beltevik.sdk.camerax.internal.utils

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.common.ext.internal.util.LatencyTracker

/**
 * Metering regions, colour transforms and size lists for capture requests.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object MeteringUtils {
    /** A single zero-weight region: the camera meters by itself. */
    @JvmStatic
    fun defaultRegions(): List<MeteringRectangle> = listOf(MeteringRectangle(0, 0, 0, 0, 0))

    @JvmStatic
    fun toRegionArray(regions: List<MeteringRectangle>): Array<MeteringRectangle> = regions.toTypedArray()

    /** The identity colour transform. */
    @JvmStatic
    fun defaultTransform(): ColorSpaceTransform =
        ColorSpaceTransform(intArrayOf(1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1))

    @JvmStatic
    fun toSizeList(sizes: Array<Size>?): List<Size> = sizes?.toList() ?: emptyList()

    /**
     * The metering rectangle around [point], given as a fraction (0..1) of the preview as the
     * user sees it, mapped onto the sensor's active array. Its sides are [fraction] of the array.
     */
    @JvmStatic
    fun createMeteringRectangle(
        source: CameraSource,
        ctx: Context,
        point: PointF,
        fraction: Double,
        weight: Int,
    ): MeteringRectangle {
        val info = source.cameraInfo
        val array = info.sensorInfoActiveArraySize ?: Rect(0, 0, 1, 1)
        val displayRotation = when ((ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val x = point.x.coerceIn(0f, 1f)
        val y = point.y.coerceIn(0f, 1f)
        val (sx, sy) = when ((info.cameraSensorOrientation - displayRotation + 360) % 360) {
            90 -> y to 1 - x
            180 -> 1 - x to 1 - y
            270 -> 1 - y to x
            else -> x to y
        }
        val halfW = (array.width() * fraction / 2).toInt()
        val halfH = (array.height() * fraction / 2).toInt()
        val cx = array.left + (sx * array.width()).toInt()
        val cy = array.top + (sy * array.height()).toInt()
        val rect = Rect(
            (cx - halfW).coerceAtLeast(array.left), (cy - halfH).coerceAtLeast(array.top),
            (cx + halfW).coerceAtMost(array.right), (cy + halfH).coerceAtMost(array.bottom),
        )
        return MeteringRectangle(rect, weight)
    }

    /** Ends the latency sample [timestamp] of the tracker [name]. */
    @JvmStatic
    fun mark(name: String, timestamp: Long) {
        LatencyTracker.forName(name).endSample(timestamp)
    }
}
