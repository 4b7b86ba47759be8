package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import proguard.KeepLib

/**
 * The SessionConfig contains the output configurations and
 * the capture request configuration of a capture session.
 */
@KeepLib
interface SessionConfig {

    /**
     * All [OutputConfig]s of this session.
     */
    val outputConfigs: Set<OutputConfig>

    /**
     * This is the current CaptureTemplate to be used for this session.
     */
    val template: Int

    /**
     * The string tag of this object.
     */
    val tag: String?

    /**
     * The capture request configuration of this session.
     */
    val config: Config

    /**
     * The capture callbacks of this session.
     */
    val cameraCaptureCallbacks: Set<CameraCaptureCallback>

    /**
     * A set of callbacks that are interested in the current CameraCaptureSession state.
     */
    val sessionStateCallbacks: Set<CameraCaptureSession.StateCallback>

    /**
     * Builds a capture request for capturing, based on the current [SessionConfig].
     */
    @Throws(CameraAccessException::class)
    fun buildCaptureRequest(
        device: CameraDevice?
    ): CaptureRequest.Builder?

    /**
     * Builds a capture request for capturing, based on the current [SessionConfig].
     * The [config] will be applied to the request and overrides existing properties.
     */
    @Throws(CameraAccessException::class)
    fun buildCaptureRequest(
        device: CameraDevice?,
        config: Config
    ): CaptureRequest.Builder?
}
