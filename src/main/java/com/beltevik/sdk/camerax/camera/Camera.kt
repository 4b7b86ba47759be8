package com.beltevik.sdk.camerax.camera

import com.beltevik.sdk.camerax.LifecycleController.LifecycleKnower
import com.beltevik.sdk.camerax.camera.exceptions.CameraInfoUnavailableException
import proguard.KeepLib

/**
 * Camera that can be opened, closed and released.
 *
 * Using the [open] and [close] methods, the camera can be opened and closed.
 * Releasing the camera resources is done using the [release] method.
 *
 * The use of the [Camera] can be life cycle aware through [LifecycleKnower].
 */
@KeepLib
interface Camera :
    CameraControl.SessionConfigListener,
    LifecycleKnower {
    /**
     * The states of this component.
     */
    enum class CameraState {
        /**
         * Declaration order is also the ordinal order. Inserting a state in the middle shifts the
         * ordinal of every later state, which matters to any code that compares or stores
         * ordinals.
         */
        UNINITIALIZED, INITIALIZED, OPENING, OPENED, CLOSING, REOPENING, RELEASING, RELEASED
    }

    /**
     * The [CameraControl] of this camera to control camera settings at runtime.
     */
    val cameraControl: CameraControl

    /**
     * Returns the static information of the camera.
     */
    @get:Throws(CameraInfoUnavailableException::class)
    val cameraInfo: CameraInfo

    /**
     * Opens the camera.
     */
    fun open()

    /**
     * Closes the camera.
     */
    fun close()

    /**
     * Fully releases the camera resources.
     */
    fun release()
}
