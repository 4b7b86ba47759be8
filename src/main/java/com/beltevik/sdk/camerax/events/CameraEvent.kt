package com.beltevik.sdk.camerax.events

import android.graphics.PointF
import android.hardware.camera2.params.MeteringRectangle
import com.beltevik.sdk.camerax.camera.TotalCaptureResult
import proguard.KeepLib

/**
 * Indicates the events sent by the Kotlin API Camera.
 */
@KeepLib
sealed class CameraEvent : BaseEvent() {
    /**
     * Timestamp of creation.
     */
    override val timestamp: Long = System.nanoTime()

    /**
     * The camera is ready.
     */
    @KeepLib
    object CameraReady : CameraEvent()

    /**
     * Notification of camera failure
     */
    @KeepLib
    class CameraFailure(
        val failureReason: String
    ) : CameraEvent()

    /**
     * Unlock event.
     */
    @KeepLib
    class FocusUnlocked(
        val rects: List<MeteringRectangle>,
        val captureResult: TotalCaptureResult? = null
    ) : CameraEvent()

    /**
     * Timeout event.
     */
    @KeepLib
    class FocusTimeout(
        val rects: List<MeteringRectangle>
    ) : CameraEvent()

    /**
     * Focus has been locked.
     */
    @KeepLib
    class FocusLocked(
        val rects: List<MeteringRectangle>,
        val captureResult: TotalCaptureResult? = null
    ) : CameraEvent()

    /**
     * Focus could not be locked.
     */
    @KeepLib
    class FocusUnableToLock(
        val rects: List<MeteringRectangle>,
        val captureResult: TotalCaptureResult? = null
    ) : CameraEvent()

    /**
     * Unlock event.
     */
    @KeepLib
    class ExposureUnlocked(
        val rects: List<MeteringRectangle>
    ) : CameraEvent()

    /**
     * Timeout event.
     */
    @KeepLib
    class ExposureTimeout(
        val rects: List<MeteringRectangle>
    ) : CameraEvent()

    /**
     * Exposure locked.
     */
    @KeepLib
    class ExposureLocked(
        val rects: List<MeteringRectangle>,
        val captureResult: TotalCaptureResult? = null
    ) : CameraEvent()

    /**
     * Exposure converged.
     */
    @KeepLib
    class ExposureConverged(
        val rects: List<MeteringRectangle>,
        val captureResult: TotalCaptureResult? = null
    ) : CameraEvent()

    /**
     * White balance set.
     */
    @KeepLib
    class WhiteBalanceSet(val point: PointF) : CameraEvent()
}
