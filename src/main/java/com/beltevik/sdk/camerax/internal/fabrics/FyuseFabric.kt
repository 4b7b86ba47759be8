/*
 * Builds a fyuse capture fabric from a scaling exposure plugin and a capture plugin that share one
 * event dispatcher and lifecycle controller. CameraControl and ScalingExposureControl both
 * delegate to the one exposure plugin, which is created with scaling turned off.
 * FyuseCaptureControl delegates to the capture plugin. Setup runs the base class first and then
 * adds one capture output whose size is read from captureResolution at that moment. A resolution
 * change must therefore happen before setup to take effect.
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
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.ScalingExposureControlPlugin
import com.beltevik.sdk.camerax.internal.plugins.fyuse.FyuseCapturePlugin

import proguard.KeepLib
import proguard.KeepName

/**
 * Fyuse capture fabric.
 *
 * Available controls:
 * - [CameraControl]
 * - [ScalingExposureControl]
 * - [FyuseCaptureControl]
 */
@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
class FyuseFabric constructor(
  eventDispatcher: Dispatcher<Event>,
  lifecycleController: LifecycleController,
  cameraControlPlugin: ScalingExposureControlPlugin =
    ScalingExposureControlPlugin(
      eventDispatcher,
      lifecycleController,
    ).apply { enableScaling = false },
  capturePlugin: Plugin = FyuseCapturePlugin(eventDispatcher, lifecycleController),
) : BaseFabric(eventDispatcher, lifecycleController),
  CameraControl by cameraControlPlugin,
  ScalingExposureControl by cameraControlPlugin,
  FyuseCaptureControl by (capturePlugin as FyuseCaptureControl) {

  init {
    // capturePlugin arrives typed as Plugin, but the delegation clause casts it to
    // FyuseCaptureControl. Any plugin passed in must implement both, or construction throws
    // ClassCastException.
    plus(cameraControlPlugin).plus(capturePlugin)
  }

  // This explicit override takes precedence over the delegated property, so the value is held by
  // the fabric rather than by the capture plugin. It starts at defaultResolution, which is
  // 1920x1080.
  override var captureResolution: ImageResolution = defaultResolution

  override fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {
    super.setup(cameraInfo, outputConfigurations)
    val config = Camera2OutputConfig()
    config.captureOutput = true
    // If captureResolution is changed after setup, the output already added here keeps its old
    // size.
    config.size = captureResolution
    outputConfigurations += config
  }


  companion object {
    /**
     * Default fyuse capture resolution.
     */
    val defaultResolution: ImageResolution = ImageResolution.TARGET_1920x1080

    /**
     * Internal factory method used to create new FyuseFabrics.
     *
     * @param eventDispatcher The event dispatcher to use.
     * @param lifecycleController The lifecycle controller to use.
     */
    @KeepLib
    @JvmStatic
    fun create(eventDispatcher: Dispatcher<Event>, lifecycleController: LifecycleController) =
      FyuseFabric(eventDispatcher, lifecycleController)
  }

}
