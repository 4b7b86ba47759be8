package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import proguard.KeepLib

/**
 * Metadata of a completed capture.
 */
@KeepLib
interface TotalCaptureResult {
    /**
     * Any additional tag to differentiate this total capture result.
     */
    val tag: Any?

    /**
     * The [CaptureMetadata.AfMode] metric.
     */
    val afMode: CaptureMetadata.AfMode

    /**
     * The [CaptureMetadata.AfState] metric.
     */
    val afState: CaptureMetadata.AfState

    /**
     * The [CaptureMetadata.FlashState] metric.
     */
    val flashState: CaptureMetadata.FlashState

    /**
     * AWB metric.
     */
    val awbState: CaptureMetadata.AwbState

    /**
     * AE metric.
     */
    val aeState: CaptureMetadata.AeState

    /**
     * The sensor metrics.
     */
    val sensorExposureTime: Long
    /**
     * These are primitives, so an absent metric cannot be null here, unlike the nullable color
     * fields below.
     */
    val sensorTimestamp: Long
    val frameDuration: Long
    val sensorSensitivity: Int
    val postRawSensitivityBoost: Int

    /**
     * The color correction gains.
     */
    val colorCorrectionGains: RggbChannelVector?

    /**
     * The color correction transform.
     */
    val correctionTransform: ColorSpaceTransform?
}
