package com.beltevik.sdk.camerax.controls

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect

import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.usecase.UseCase

import proguard.KeepLib

/**
 * These calls return nothing, and focus and expose results arrive later through controlListener.
 * If it is null, those results are dropped. A focus or expose can still be pending, so cancelFocus
 * or cancelExpose acts on that task, not a later one.
 */
@KeepLib
interface CameraControl : Control {
    /**
     * Camera event listener.
     * It informs about the results of control commands like [focus], [expose]
     */
    var controlListener: ((CameraEvent) -> Unit)?

    /**
     * Sets the optical focal lenth.
     * Some cameras support this. There might not be easy methods to know which focal
     * lengths are supported.
     */
    fun setFocalLength(focalLength: Float)

    /**
     * Focuses to the given point.
     */
    fun focus(ctx: Context,
              camera: BeltevikCameraX<out UseCase<out CameraSource, *>>,
              point: PointF)

    /**
     * Cancel a pending focus task.
     */
    fun cancelFocus()

    /**
     * Exposes (auto-exposure) to the given point
     */
    fun expose(ctx: Context,
               camera: BeltevikCameraX<out UseCase<out CameraSource, *>>,
               point: PointF)

    /**
     * Cancel a pending expose task.
     */
    fun cancelExpose()

    /**
     * Focus exposure lock
     */
    fun exposeAndFocus(ctx: Context,
                       camera: BeltevikCameraX<out UseCase<out CameraSource, *>>,
                       point: PointF)

    /**
     * Adjust whitebalance to the given point
     */
    fun whiteBalance(point: PointF)

    /**
     * Reset whitebalance to auto.
     */
    fun resetWhiteBalance()

    /**
     * Enables/disables flash torch if flash is available.
     */
    fun enableTorch(torch: Boolean)

    /**
     * Exposure compensation
     */
    fun compensate(compensationStep: Int)

    /**
     * Crop region.
     * 1. Needs to be clamped internally, so that only crop region
     *    that has equal or better aspect ratio is applied
     * 2. Region needs to be converted to different coordinate systems for camera hardware.
     * 3. There needs to be max zoom factor, to avoid too extreme zoom level.
     */
    fun setCropRegion(crop: Rect)
}
