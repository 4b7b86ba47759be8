/*
 * Builds the fabric used for fyuse capture from two plugins, a scaling exposure control plugin and
 * a fyuse capture plugin. By default both are new instances that share this fabric's dispatcher
 * and lifecycle controller. The exposure and camera control interfaces are delegated to the first
 * plugin. The capture control and activation listener interfaces are delegated to the second,
 * which is cast at construction, so a supplied plugin that lacks either interface throws a
 * ClassCastException. Both plugins are passed to plus in init, and setup adds a capture output
 * config sized by captureResolution after the base setup.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.Plugin
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.FyuseCaptureControl
import com.beltevik.sdk.camerax.controls.ScalingExposureControl
import com.beltevik.sdk.camerax.listener.ActivationListener
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.ScalingExposureControlPlugin
import com.beltevik.sdk.camerax.internal.plugins.fyuse.FyuseCapturePlugin
import proguard.KeepLib
import proguard.KeepName

/**
 * Fabric which controls the creation of fyuse.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
class CarFyuseFabric constructor(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController,
    private val cameraControlPlugin: ScalingExposureControlPlugin = ScalingExposureControlPlugin(
        eventDispatcher,
        lifecycleController
    ),
    private val fyusePlugin: Plugin = FyuseCapturePlugin(
        eventDispatcher,
        lifecycleController
    )
) : BaseFabric(eventDispatcher, lifecycleController),
    ScalingExposureControl by cameraControlPlugin, CameraControl by cameraControlPlugin,
    FyuseCaptureControl by fyusePlugin as FyuseCaptureControl,
    ActivationListener by fyusePlugin as ActivationListener {

    /**
     * Starts at the companion's 2560x1440 default. Set it before setup, because setup reads it
     * when it builds the capture output.
     */
    override var captureResolution: ImageResolution = defaultResolution

    init {
        plus(cameraControlPlugin).plus(fyusePlugin)
        // Processing is set separately from capture: processing targets 1920x1080, while capture
        // defaults to 2560x1440.
        processingResolution = ImageResolution.TARGET_1920x1080
    }

    override fun setup(
        cameraInfo: CameraInfo,
        outputConfigurations: MutableSet<OutputConfig>
    ) {
        // The base setup fills targetResolutions first, and then the capture config is added in
        // place to the set the caller supplied.
        super.setup(cameraInfo, outputConfigurations)
        // Create the output config for capture
        Camera2OutputConfig().let { config ->
            config.captureOutput = true
            config.size = captureResolution
            outputConfigurations += config
        }
    }

    companion object {
        /**
         * Shared by the captureResolution initializer and getDefaultResolution, so both report the
         * same value.
         */
        private val defaultResolution = ImageResolution.TARGET_2560x1440

        /**
         * Get the default capture resolution for car beltevik
         */
        fun getDefaultResolution(): ImageResolution = defaultResolution

        /**
         * Create a car fabric for beltevik.
         */
        @JvmStatic
        @KeepLib
        fun create(
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController
        ): CarFyuseFabric = CarFyuseFabric(
            eventDispatcher, lifecycleController
        )
    }
}
