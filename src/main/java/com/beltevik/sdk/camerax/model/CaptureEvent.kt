package com.beltevik.sdk.camerax.model

import beltevik.vislib.FyuseRecordingLogic.ValidationResult
import proguard.KeepLib

/**
 * The outcome of a capture: its status, a description and, once written, the recorded file.
 */
@KeepLib
class CaptureEvent private constructor(
    val captureStatus: CaptureStatus,
    var description: String?,
    val recordedFyuseLocation: String? = null,
) {
    @KeepLib
    enum class CaptureStatus { CAPTURE_STARTED, CAPTURE_FAILED, CAPTURE_COMPLETED, CAPTURE_STOPPED }

    companion object {
        @JvmStatic
        fun captureStarted(path: String) = CaptureEvent(CaptureStatus.CAPTURE_STARTED, null, path)

        @JvmStatic
        fun captureCompleted(path: String) = CaptureEvent(CaptureStatus.CAPTURE_COMPLETED, null, path)

        @JvmStatic
        fun captureFailed(message: String) = CaptureEvent(CaptureStatus.CAPTURE_FAILED, message)

        @JvmStatic
        fun captureStopped(message: String) = CaptureEvent(CaptureStatus.CAPTURE_STOPPED, message)

        /** A failure naming the validators that found the recording invalid. */
        @JvmStatic
        fun fromResults(results: List<ValidationResult>) =
            captureFailed("CAPTURE_FAILED. Validation failed: " + results.joinToString { it.name })
    }
}
