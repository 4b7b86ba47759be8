/*
 * Defines the closed set of control requests sent to the camera as events, from cancel and reset,
 * through custom or repeating request configs, to exposure, focus, focal length, crop, output,
 * enable and white-balance settings. Each subclass carries only the values its request needs. All
 * of them share one timestamp, taken when the event object is built.
 */
package com.beltevik.sdk.camerax.captureevents

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.events.BaseEvent

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
sealed class CameraControlEvent : BaseEvent() {
    /**
     * Read once from System.nanoTime during construction, so the timestamp marks when the request
     * was created, not when it is handled.
     */
    private val createdNanos = System.nanoTime()
    override val timestamp: Long
        get() = createdNanos

    class CancelEvent : CameraControlEvent()

    class ResetEvent : CameraControlEvent()

    class CustomConfigEvent constructor(
        val customConfig: Config? = null,
        val singleConfig: List<Config> = emptyList()
    ) : CameraControlEvent()

    class RepeatingConfigEvent constructor(
        val repeatingCustomConfig: List<Config>,
        val singleConfig: List<Config> = emptyList()
    ) : CameraControlEvent()

    class ExposureCompensationEvent(
        val compensation: Int,
    ) : CameraControlEvent()

    class ExposureRegionsEvent(
        val expose: List<MeteringRectangle>,
    ) : CameraControlEvent()

    class FocalLengthEvent(
        val focalLength: Float,
    ) : CameraControlEvent()

    class FocusRegionsEvent(
        val focus: List<MeteringRectangle>,
    ) : CameraControlEvent()

    class CropEvent(
        val crop: Rect,
    ) : CameraControlEvent()

    class OutputConfigEvent(
        val outputConfig: OutputConfig
    ) : CameraControlEvent()

    class EnabledEvent(
        val enabled: Boolean,
    ) : CameraControlEvent()

    /**
     * Both fields default to null, so an event may carry a transform-and-gains pair, a point, both
     * or neither.
     */
    class WhiteBalanceEvent(
        val wb: Pair<ColorSpaceTransform, RggbChannelVector>? = null,
        val point: PointF? = null
    ) : CameraControlEvent()
}
