package com.beltevik.sdk.camerax.camera

import android.graphics.Rect
import android.util.Range
import android.util.Rational
import android.util.Size
import proguard.KeepLib

/**
 * Class describing the properties and capabilities of a camera.
 */
@KeepLib
interface CameraInfo {
    /**
     * The [isLogicalCamera] describes a camera device that is backed by
     * physical camera devices.
     */
    val isLogicalCamera: Boolean

    /**
     * The [cameraId] describes a unique identifier for the camera described by this [CameraInfo].
     */
    val cameraId: String

    /**
     * The physical camera Ids for every camera that this [CameraInfo] is based on.
     */
    val physicalCameraIds: Set<String>

    /**
     * The [lensFacing] describes which side the camera is facing.
     */
    val lensFacing: LensFacing

    /**
     * The [fov] describes the camera field of view.
     */
    val fov: DoubleArray

    /**
     * The [sensorExposureTimeRange] describes the [minimum, maximum] exposure time.
     */
    val sensorExposureTimeRange: Range<Long>

    /**
     * The [sensorSensitivityRange] describes the [minimum, maximum] sensitivity range.
     */
    val sensorSensitivityRange: Range<Int>

    /**
     * Describing the minimum frame duration per [ImageResolution].
     */
    val minFrameDurations: Map<ImageResolution, Long>

    /**
     * This is a plain Int, not an enum, so callers compare it against integer constants and get no
     * exhaustiveness checking.
     */
    val supportedHardwareLevel: Int

    /**
     * The minimum and maximum FPS range of the auto-exposure routine.
     */
    val maxAvailableFPS: Range<Int>

    /**
     * The active pixel array size.
     */
    val sensorInfoActiveArraySize: Rect?

    /**
     * The camera sensor orientation relative to the platform orientation.
     */
    val cameraSensorOrientation: Int

    /**
     * These capability flags have no defaults. Every implementation has to supply each one
     * explicitly.
     */
    val supportsManualControl: Boolean
    val flashSupported: Boolean
    val supportDepthOutput: Boolean
    val supportsAWB: Boolean
    val supportsAutoFocus: Boolean
    val maxDigitalZoom: Float
    /**
     * Exposure compensation is an integer index within aeCompensationRange, and the offset is that
     * index times this step. For example, a range of -12..12 with a step of 1/6 spans -2 to +2 EV.
     */
    val aeCompensationStep: Rational
    val aeCompensationRange: Range<Int>

    /**
     * The focal lengths of the camera.
     */
    val focalLengths: FloatArray

    /**
     * The output sizes per [UseCase] and [ImageResolution].
     */
    val targetResolutions: Map<UseCase, Map<ImageResolution, Size>>

    /**
     * The camera sensor orientation in normalized form.
     */
    val normalizedCameraSensorOrientation: Int
}
