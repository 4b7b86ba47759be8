package com.beltevik.sdk.ext.carmodeflow.model

import androidx.annotation.StringRes
import com.beltevik.sdk.ext.carmodeflow.R

/**
 * The base class for concrete device mode parsing.
 *
 * @property key The key that identifies this mode internally.
 * @property nameResId The user visible name of the mode.
 *
 * @see TurntableMode
 * @see FreestyleMode
 */
abstract class CameraMode(
    val key: String,
    @StringRes val nameResId: Int,
) {
    /**
     * The default mode in which the user needs to overlap the car 360 degrees.
     */
    object ManualMode : CameraMode(
        key = "MANUAL",
        nameResId = R.string.fyu_camera_mode_manual,
    )

    /**
     * Requires access to the Turntable device.
     */
    object TurntableMode : CameraMode(
        key = "TURNTABLE",
        nameResId = R.string.fyu_camera_mode_turntable,
    )

    /**
     * The user can record videos and pictures by moving the camera around the car.
     */
    object FreestyleMode : CameraMode(
        key = "FREESTYLE",
        nameResId = R.string.fyu_camera_mode_freestyle,
    )
}
