package com.beltevik.sdk.camerax.internal.plugins

import android.content.Context
import android.graphics.PointF
import android.hardware.camera2.CaptureRequest
import android.util.Range

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.TotalCaptureResult
import com.beltevik.sdk.camerax.camera2.Camera2Config
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.ScalingExposureControl
import com.beltevik.sdk.camerax.captureevents.CameraControlEvent
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.camera2.Camera2Source
import com.beltevik.sdk.camerax.usecase.UseCase
import com.beltevik.sdk.camerax.postEvent
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.device.DeviceCapabilities

import kotlin.math.max

/**
 * This plugin extends the [ExposureControlPlugin]: once focus is locked it switches to manual exposure,
 * shortening the exposure time and raising the sensitivity by a computed scaling factor
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class ScalingExposureControlPlugin(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) : ExposureControlPlugin(eventDispatcher, lifecycleController),
    CameraControl,
    ScalingExposureControl {

    private var lowLightEnabled = false
    private var lowLightSupported = DeviceCapabilities.getInstance().isLowLightSupported
    private var scalingEnabled = true
    private var resetPending = false

    // these are updated upon the reception of ExposureConverged / ExposureLocked / FocusLocked events
    private var sensitivityRange: Range<Int>? = null
    private var exposureTimeRange: Range<Long>? = null
    private var lastCaptureResult: TotalCaptureResult? = null
    private var exposureTime: Long = 0
    private var sensitivity: Int = 0
    private var postRawBoost = 0
    private var frameDuration = 0L

    /**
     * Values are in nanoseconds: a cap of 9 ms in low light mode and 17 ms otherwise (17 *
     * 1_000_000 = 17,000,000 ns).
     */
    private val maxExposureTime: Long
        get() = (if (enableLowLightMode) 9 else 17) * 1_000_000L
    private val maxSensitivity
        get() = if (enableLowLightMode) 800 else 600

    // compute the factor by which the sensitivity is multiplied and the exposure time divided
    // note: returns 0 if the camera ranges are not known yet
    // note: returns 1 if no exposure values are known or no factor fits both ranges
    private fun computeScalingFactor(): Float {
        val sensitivityRange = this.sensitivityRange ?: return 0f
        val exposureTimeRange = this.exposureTimeRange ?: return 0f
        if (exposureTime == 0L || sensitivity == 0) return 1f
        val sensitivityLowerScale =
            sensitivityRange.lower.toFloat() / sensitivity
        val sensitivityUpperScale =
            (sensitivityRange.upper.coerceAtMost(maxSensitivity)).toFloat() / sensitivity
        val exposureUpperScale =
            exposureTime.toFloat() / (exposureTimeRange.upper.coerceAtMost(maxExposureTime))
        val exposureLowerScale =
            exposureTime.toFloat() / exposureTimeRange.lower
        // The factor needed to bring exposure under its cap would push sensitivity over its cap,
        // so no scaling is applied.
        if (exposureUpperScale > sensitivityUpperScale) return 1f
        // Sensitivity is already above the range a full exposure reduction allows.
        if (sensitivityLowerScale > exposureLowerScale) return 1f
        // Takes the largest factor allowed, capped at 4, unless the smallest needed factor is
        // larger. For example, ISO 200, 30 ms, a sensitivity range of 100..3200, an exposure range
        // of 0.01 ms..1 s and low light off give a lower bound of 30/17 ≈ 1.76 and an upper bound
        // of min(4, 3000, 600/200 = 3) = 3, so the factor is 3: ISO 600 at 10 ms.
        val scaleFactor = max(
            exposureUpperScale.coerceAtLeast(sensitivityLowerScale), // smallest factor keeping both within range
            4f.coerceAtMost(exposureLowerScale.coerceAtMost(sensitivityUpperScale)) // largest factor, at most 4
        )
        return scaleFactor
    }

    // reset the manual control applied by this plugin
    private fun resetExposure() {
        if (resetPending) {
            resetPending = false
            eventDispatcher.postEvent(CameraControlEvent.CustomConfigEvent(singleConfig = listOf(Camera2Config())))
        }
    }

    /**
     * For low light mode control
     */
    override var enableLowLightMode: Boolean
        get() = lowLightEnabled
        set(value) {
            if (lowLightSupported) {
                // Reset first, so manual values computed under the old caps do not stay in effect.
                resetExposure()
                lowLightEnabled = value
            } else {
                DLog.error("ExposureControl", "Low Light Mode unsupported by this phone")
            }
        }

    /**
     * For enabling exposure scaling
     */
    override var enableScaling: Boolean
        get() = scalingEnabled
        set(value) {
            resetExposure()
            scalingEnabled = value
        }

    override fun onEvent(event: Event) {
        super.onEvent(event)

        // super.onEvent has already run, so only the scaling is skipped here.
        if (!enableScaling || !lowLightSupported) return
        if (event is CameraEvent.ExposureConverged || event is CameraEvent.ExposureLocked) {
            // save the last capture result
            lastCaptureResult = (event as? CameraEvent.ExposureConverged)?.captureResult
                ?: (event as? CameraEvent.ExposureLocked)?.captureResult
            return
        }
        if (event is CameraEvent.FocusLocked) {
            // 1. saving last settings and camera capabilities for query
            (event.captureResult ?: lastCaptureResult)?.let {
                exposureTime = it.sensorExposureTime
                sensitivity = it.sensorSensitivity
                postRawBoost = it.postRawSensitivityBoost
                frameDuration = it.frameDuration
                (BeltevikCameraX.activeCamera?.source as? Camera2Source)?.cameraInfo?.let { info ->
                    sensitivityRange = info.sensorSensitivityRange
                    exposureTimeRange = info.sensorExposureTimeRange
                }
            }
            // 2. compute scaling factor
            val scaleFactor = computeScalingFactor()
            // The camera ranges are unknown, so nothing is applied and resetPending is left
            // unchanged.
            if (scaleFactor == 0f) return
            // 3. dispatch the manual exposure settings
            val newExposureTime = exposureTime / 1_000_000L
            DLog.debug(
                "ScalingExCoPl", "exposure scaling factor: $scaleFactor " +
                    "(ISO:$sensitivity->${sensitivity * scaleFactor}, " +
                    "time:${newExposureTime}ms->${newExposureTime / scaleFactor}ms)"
            )
            val config = Camera2Config()
            // Auto exposure must be off for the manual sensitivity and exposure time to take
            // effect.
            config.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
            config.put(CaptureRequest.CONTROL_AWB_LOCK, true)
            config.put(CaptureRequest.SENSOR_SENSITIVITY, (sensitivity * scaleFactor).toInt())
            // Dividing time by the factor that multiplies sensitivity keeps their product roughly
            // constant, so brightness is preserved while motion blur shrinks.
            config.put(CaptureRequest.SENSOR_EXPOSURE_TIME, (exposureTime / scaleFactor).toLong())
            config.put(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, postRawBoost)
            config.put(CaptureRequest.SENSOR_FRAME_DURATION, frameDuration)
            eventDispatcher.postEvent(CameraControlEvent.CustomConfigEvent(config))
            // Marks the manual settings as active, so the next resetExposure posts a default
            // config exactly once.
            resetPending = true
        }
    }

    // override exposure functions to ensure the control is reset upon locking exposure
    override fun expose(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) {
        // Drop manual exposure so auto exposure can act on the new point.
        resetExposure()
        super.expose(ctx, camera, point)
    }

    override fun exposeAndFocus(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) {
        resetExposure()
        super.exposeAndFocus(ctx, camera, point)
    }
}
