package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.CaptureFailure
import proguard.KeepLib

/**
 * The capture callback that is used while generating a [TotalCaptureResult]
 */
@KeepLib
abstract class CameraCaptureCallback {
    /**
     * Both hooks default to no-ops, so a subclass overrides only the outcome it cares about.
     */
    open fun onCaptureCompleted(cameraCaptureResult: TotalCaptureResult) {}
    open fun onCaptureFailed(failure: CaptureFailure) {}
}
