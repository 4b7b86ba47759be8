package com.beltevik.sdk.camerax.camera

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.camera2.Camera2SessionConfig
import kotlin.Pair
import proguard.KeepLib

/**
 * The [CameraControl] is used to control the camera settings at runtime.
 */
@KeepLib
interface CameraControl : EventListener {

    /**
     * The flash mode of the camera.
     */
    var flashMode: FlashMode

    /**
     * Whether the torch is currently on.
     */
    val isTorchOn: Boolean

    /**
     * Checks if the AF has been locked.
     */
    val isFocusLocked: Boolean

    /**
     * Turns the torch on or off.
     */
    fun enableTorch(torch: Boolean)

    /**
     * Meters the exposure on the given [MeteringRectangle]s.
     */
    fun expose(expose: List<MeteringRectangle>)

    /**
     * Meters the focus on the given [MeteringRectangle]s.
     */
    fun focus(focus: List<MeteringRectangle>)

    /**
     * Sets the crop region of the frames.
     */
    fun setCropRegion(crop: Rect)

    /**
     * Sets the focal length of the camera.
     */
    fun setFocalLength(focalLength: Float?)

    /**
     * Adjusts the white balance.
     */
    fun whiteBalance(
        adjustedWhiteBalance: Pair<ColorSpaceTransform, RggbChannelVector>?,
        point: PointF?
    )

    /**
     * Trigger an autofocus scan.
     */
    fun triggerAf()

    /**
     * Precapture sequence.
     */
    fun triggerAePrecapture()

    /**
     * Cancel the previous 3A (AE-AF) operation.
     */
    fun cancelAfAeTrigger(cancelAfTrigger: Boolean, cancelAePrecaptureTrigger: Boolean)

    /**
     * Receives session configurations and capture configurations.
     */
    interface SessionConfigListener {
        // Camera extends this listener, so every Camera accepts these submissions directly, in
        // addition to whatever CameraControl does with them.
        fun submitSessionConfig(sessionConfig: Camera2SessionConfig)
        // These configs take one-off captures. Repeating configs go through
        // submitRepeatingConfigs, even though both methods take the same parameter type and name.
        fun submitCaptureConfigs(captureConfigs: List<Config>)
        // Same parameter name as submitCaptureConfigs. Only the method separates repeating configs
        // from one-off ones, so a call to the wrong method is not caught by the type checker.
        fun submitRepeatingConfigs(captureConfigs: List<Config>)
    }
}
