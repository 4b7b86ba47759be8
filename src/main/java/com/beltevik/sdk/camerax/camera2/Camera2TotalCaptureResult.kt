/*
 * Camera2TotalCaptureResult wraps a Camera2 CaptureResult, and optionally the request that
 * produced it, behind the SDK's TotalCaptureResult interface. Every property reads the wrapped
 * result each time it is accessed. Camera2 integer constants are converted to SDK enums, values it
 * does not recognize are logged and reported as UNKNOWN, and missing keys become UNKNOWN or 0. For
 * logical multi-camera devices, getPhysicalCaptureResult wraps the result of one physical camera
 * in the same way.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.os.Build

import com.beltevik.sdk.camerax.camera.CaptureMetadata.AeState
import com.beltevik.sdk.camerax.camera.CaptureMetadata.AfMode
import com.beltevik.sdk.camerax.camera.CaptureMetadata.AfState
import com.beltevik.sdk.camerax.camera.CaptureMetadata.AwbState
import com.beltevik.sdk.camerax.camera.CaptureMetadata.FlashState
import com.beltevik.sdk.camerax.camera.TotalCaptureResult
import com.beltevik.sdk.common.DLog

import proguard.KeepLib

@KeepLib
class Camera2TotalCaptureResult(
    private val captureResult: CaptureResult,
    private val captureRequest: CaptureRequest? = null
) : TotalCaptureResult {

    /**
     * Reports 0 when the result does not contain the key.
     */
    override val postRawSensitivityBoost: Int
        get() = captureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST) ?: 0

    override val aeState: AeState
        get() = captureResult.get(CaptureResult.CONTROL_AE_STATE)?.let { aeState ->
            when (aeState) {
                CaptureResult.CONTROL_AE_STATE_INACTIVE -> AeState.INACTIVE
                // PRECAPTURE is folded into SEARCHING, so callers see exposure as still settling
                // while a precapture sequence runs.
                CaptureResult.CONTROL_AE_STATE_SEARCHING, CaptureResult.CONTROL_AE_STATE_PRECAPTURE -> AeState.SEARCHING
                CaptureResult.CONTROL_AE_STATE_CONVERGED -> AeState.CONVERGED
                CaptureResult.CONTROL_AE_STATE_LOCKED -> AeState.LOCKED
                CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED -> AeState.FLASH_REQUIRED
                else -> {
                    DLog.d(TAG, "Undefined ae state: $aeState")
                    AeState.UNKNOWN
                }
            }
        } ?: AeState.UNKNOWN

    override val afMode: AfMode
        get() = captureResult.get(CaptureResult.CONTROL_AF_MODE)?.let { afMode ->
            when (afMode) {
                // The one-shot modes AUTO and MACRO both map to ON_MANUAL_AUTO. EDOF counts as OFF
                // because it offers no scan to wait on.
                CaptureResult.CONTROL_AF_MODE_AUTO, CaptureResult.CONTROL_AF_MODE_MACRO -> AfMode.ON_MANUAL_AUTO
                CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CaptureResult.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> AfMode.ON_CONTINUOUS_AUTO
                CaptureResult.CONTROL_AF_MODE_EDOF, CaptureResult.CONTROL_AF_MODE_OFF -> AfMode.OFF
                else -> {
                    DLog.d(TAG, "Undefined af mode: $afMode")
                    AfMode.UNKNOWN
                }
            }
        } ?: AfMode.UNKNOWN

    override val afState: AfState
         get() = captureResult.get(CaptureResult.CONTROL_AF_STATE)?.let { afState ->
            when (afState) {
                CaptureResult.CONTROL_AF_STATE_INACTIVE -> AfState.INACTIVE
                // PASSIVE_UNFOCUSED is reported as SCANNING rather than as a failed lock, since
                // continuous focus may keep moving.
                CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED -> AfState.SCANNING
                CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED -> AfState.LOCKED_FOCUSED
                CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> AfState.LOCKED_NOT_FOCUSED
                // A passive focus without a lock maps to FOCUSED, which keeps it separate from
                // LOCKED_FOCUSED.
                CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED -> AfState.FOCUSED
                else -> {
                    DLog.d(TAG, "Undefined af state: $afState")
                    AfState.UNKNOWN
                }
            }
        } ?: AfState.UNKNOWN

    override val awbState: AwbState
        get() = captureResult.get(CaptureResult.CONTROL_AWB_STATE)?.let { awbState ->
            when (awbState) {
                CaptureResult.CONTROL_AWB_STATE_INACTIVE -> AwbState.INACTIVE
                // Camera2 SEARCHING is exposed under the SDK's name METERING.
                CaptureResult.CONTROL_AWB_STATE_SEARCHING -> AwbState.METERING
                CaptureResult.CONTROL_AWB_STATE_CONVERGED -> AwbState.CONVERGED
                CaptureResult.CONTROL_AWB_STATE_LOCKED -> AwbState.LOCKED
                else -> {
                    DLog.d(TAG, "Undefined awb state: $awbState")
                    AwbState.UNKNOWN
                }
            }
        } ?: AwbState.UNKNOWN

    /**
     * Passed through unchanged, and null when the result lacks the key.
     */
    override val colorCorrectionGains: RggbChannelVector? get() = captureResult.get(CaptureResult.COLOR_CORRECTION_GAINS)

    override val correctionTransform: ColorSpaceTransform? get() = captureResult.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)

    /**
     * Camera2 reports this duration in nanoseconds, and 0 here means the key was missing.
     */
    override val frameDuration: Long get() = captureResult.get(CaptureResult.SENSOR_FRAME_DURATION) ?: 0

    /**
     * Returns null below API 28, when the wrapped result is not a TotalCaptureResult, or when no
     * id matches. It also returns null when there are fewer than two physical results: for
     * example, a map holding only id "2" gives null even for cameraId "2". The new wrapper reuses
     * this request, so tag stays the same.
     */
    fun getPhysicalCaptureResult(cameraId: String?): Camera2TotalCaptureResult? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            captureResult is android.hardware.camera2.TotalCaptureResult) {
            val physicalCameraResults = captureResult.physicalCameraResults
            if (physicalCameraResults.size > 1) {
                physicalCameraResults.forEach { (id, result) ->
                    if (id == cameraId) {
                        return Camera2TotalCaptureResult(result, captureRequest)
                    }
                }
            }
        }
        return null
    }

    override val sensorExposureTime: Long get() = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0

    override val sensorSensitivity: Int get() = captureResult.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0

    /**
     * Unlike the other properties, a missing timestamp throws a NullPointerException instead of
     * falling back to a default.
     */
    override val sensorTimestamp: Long get() = captureResult.get(CaptureResult.SENSOR_TIMESTAMP)!!

    override val flashState: FlashState get() = captureResult.get(CaptureResult.FLASH_STATE)?.let { flashState ->
            when (flashState) {
                // A partial flash still counts as FIRED, and a charging flash is treated as NONE
                // like an unavailable one.
                CaptureResult.FLASH_STATE_FIRED, CaptureResult.FLASH_STATE_PARTIAL -> FlashState.FIRED
                CaptureResult.FLASH_STATE_READY -> FlashState.READY
                CaptureResult.FLASH_STATE_UNAVAILABLE, CaptureResult.FLASH_STATE_CHARGING -> FlashState.NONE
                else -> {
                    DLog.d(TAG, "Undefined flash state: $flashState")
                    FlashState.UNKNOWN
                }
            }
        } ?: FlashState.UNKNOWN

    /**
     * Comes from the request's tag, so a wrapper built without a request always reports null.
     */
    override val tag: Any? get() = captureRequest?.tag

    companion object {
        const val TAG = "TCaptureResult"
    }
}
