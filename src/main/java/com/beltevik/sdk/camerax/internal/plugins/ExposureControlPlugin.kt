/*
 * Turns tap metering, torch, zoom, crop and white-balance requests into CameraControlEvents posted
 * on the shared dispatcher, and relays camera events to a listener. Tap points become metering
 * rectangles. exposeAndFocus meters exposure first and keeps the rectangle until an
 * ExposureConverged or ExposureLocked event arrives, then sends it as the focus region.
 * whiteBalance only stores a point; the next FrameSensorEvent consumes it, samples that frame on
 * an IO coroutine and posts gains computed from the frame's capture result.
 */
package com.beltevik.sdk.camerax.internal.plugins

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.MeteringRectangle
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.captureevents.CameraControlEvent
import com.beltevik.sdk.camerax.captureevents.FrameSensorEvent
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.events.withSource
import com.beltevik.sdk.camerax.internal.utils.MeteringUtils
import com.beltevik.sdk.camerax.internal.utils.WhiteBalanceUtils
import com.beltevik.sdk.camerax.offerEvent
import com.beltevik.sdk.camerax.usecase.UseCase
import com.beltevik.sdk.camerax.utils.SnapShot
import kotlinx.coroutines.Dispatchers

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class ExposureControlPlugin(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) : BasePlugin(
    eventDispatcher, lifecycleController
), CameraControl {

    /**
     * Called on Dispatchers.Main for every CameraEvent that reaches onEvent.
     */
    override var controlListener: ((CameraEvent) -> Unit)? = null

    /**
     * Set by whiteBalance and cleared by the first FrameSensorEvent after it; a second call before
     * that frame replaces the point.
     */
    private var pendingWhiteBalancePoint: PointF? = null
    /**
     * Set by exposeAndFocus and cleared once it has been sent as the focus region; a second
     * exposeAndFocus before exposure settles replaces it, while expose and focus leave it
     * unchanged.
     */
    private var pendingExposureRegion: MeteringRectangle? = null

    override fun cancelExpose() {
        eventDispatcher.offerEvent(
            CameraControlEvent.CancelEvent().withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun cancelFocus() {
        eventDispatcher.offerEvent(
            CameraControlEvent.ResetEvent().withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun compensate(compensationStep: Int) {
        eventDispatcher.offerEvent(
            CameraControlEvent.ExposureCompensationEvent(compensationStep)
                .withSource(ExposureControlPlugin::class.java)
        )
    }

    override fun enableTorch(torch: Boolean) {
        eventDispatcher.offerEvent(
            CameraControlEvent.EnabledEvent(torch).withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun expose(
        ctx: Context,
        camera: BeltevikCameraX<out UseCase<out CameraSource, *>>,
        point: PointF
    ) {
        val source = camera.source as CameraSource
        // The weight 1000 is the top of camera2's MeteringRectangle weight range, 0 to 1000.
        eventDispatcher.offerEvent(
            CameraControlEvent.ExposureRegionsEvent(
                listOf(
                    MeteringUtils.createMeteringRectangle(
                        source,
                        ctx,
                        point,
                        METERING_AREA_FRACTION,
                        1000
                    )
                )
            ).withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun exposeAndFocus(
        ctx: Context,
        camera: BeltevikCameraX<out UseCase<out CameraSource, *>>,
        point: PointF
    ) {
        val source = camera.source as CameraSource
        val meteringRect =
            MeteringUtils.createMeteringRectangle(
                source,
                ctx,
                point,
                METERING_AREA_FRACTION,
                1000
            )
        // Stored before posting, so the converged or locked event this request causes finds the
        // region waiting.
        pendingExposureRegion = meteringRect
        eventDispatcher.offerEvent(
            CameraControlEvent.ExposureRegionsEvent(
                listOf(meteringRect)
            ).withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun focus(
        ctx: Context,
        camera: BeltevikCameraX<out UseCase<out CameraSource, *>>,
        point: PointF
    ) {
        val source = camera.source as CameraSource
        eventDispatcher.offerEvent(
            CameraControlEvent.FocusRegionsEvent(
                listOf(
                    MeteringUtils.createMeteringRectangle(
                        source,
                        ctx,
                        point,
                        METERING_AREA_FRACTION,
                        1000
                    )
                )
            ).withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun onEvent(event: Event) {
        // Children handle the event before this plugin reacts to it.
        super.onEvent(event)
        when (event) {
            is CameraEvent -> {
                controlListener?.also {
                    // The listener captured here is the one called, even if controlListener
                    // changes before the launched block runs.
                    eventDispatcher.launch(Dispatchers.Main) { _ ->
                        it.invoke(event)
                    }
                }
                // Either event means exposure has settled; later ones find the field null and post
                // nothing.
                if (event is CameraEvent.ExposureConverged || event is CameraEvent.ExposureLocked) {
                    pendingExposureRegion?.also {
                        eventDispatcher.offerEvent(
                            CameraControlEvent.FocusRegionsEvent(
                                listOf(it)
                            ).withSource(
                                ExposureControlPlugin::class.java
                            )
                        )
                        // Cleared so each exposeAndFocus call sends its focus region only once.
                        pendingExposureRegion = null
                    }
                }
            }

            is FrameSensorEvent -> {
                pendingWhiteBalancePoint?.also {
                    // Cleared right away, so only one frame is sampled per whiteBalance call, even
                    // if more frames arrive while the IO work runs.
                    pendingWhiteBalancePoint = null
                    // The snapshot is built on the event thread; only the bitmap conversion runs
                    // on IO.
                    val snapShot = SnapShot(event.frame)
                    launch(Dispatchers.IO) { _ ->
                        val bitmap = snapShot.toRotatedBitmap()
                        // Estimates the scene's colour at the stored tap point, using
                        // WHITE_BALANCE_SAMPLE_SIZE for both sample dimensions.
                        val correctionMatrix = WhiteBalanceUtils.estimateTemperature(
                            bitmap,
                            it.x,
                            it.y,
                            WHITE_BALANCE_SAMPLE_SIZE,
                            WHITE_BALANCE_SAMPLE_SIZE
                        )
                        // Recycled here because nothing below uses the bitmap.
                        bitmap.recycle()
                        val chromaticGains = event.captureResult.colorCorrectionGains
                        val transform = event.captureResult.correctionTransform
                        // Combines the frame's current colour-correction gains with the estimate;
                        // when this is null, no event is posted and the tap point is gone.
                        val wbGains =
                            WhiteBalanceUtils.whiteBalanceGains(chromaticGains, correctionMatrix)
                        if (wbGains != null) {
                            // The weak reference lets a dispatcher collected during the IO work be
                            // skipped; a missing correction transform falls back to the default
                            // from MeteringUtils.
                            weakDispatcher.get()?.offerEvent(
                                CameraControlEvent.WhiteBalanceEvent((transform ?: MeteringUtils.defaultTransform()) to wbGains, it)
                                    .withSource(
                                        ExposureControlPlugin::class.java
                                    )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts a WhiteBalanceEvent with no gains or point; a pending tap point is not cleared, so the
     * next frame can still apply it.
     */
    override fun resetWhiteBalance() {
        eventDispatcher.offerEvent(
            CameraControlEvent.WhiteBalanceEvent().withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun setCropRegion(crop: Rect) {
        eventDispatcher.offerEvent(
            CameraControlEvent.CropEvent(crop).withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun setFocalLength(focalLength: Float) {
        eventDispatcher.offerEvent(
            CameraControlEvent.FocalLengthEvent(focalLength).withSource(
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun whiteBalance(point: PointF) {
        pendingWhiteBalancePoint = point
    }

    private companion object {
        /**
         * The same fraction is used for every metering rectangle, whether for exposure or focus.
         */
        const val METERING_AREA_FRACTION = 0.05
        /**
         * Passed as both sample dimensions to estimateTemperature.
         */
        const val WHITE_BALANCE_SAMPLE_SIZE = 100
    }

}
