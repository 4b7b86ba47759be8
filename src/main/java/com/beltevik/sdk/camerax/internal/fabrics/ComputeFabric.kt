/*
 * Assembles a camera fabric from an exposure plugin and a compute plugin, both built from the same
 * event dispatcher and lifecycle controller unless callers pass their own. CameraControl and
 * ComputeControl calls go straight to those plugin instances through Kotlin interface delegation.
 * The same instances are also handed to plus at construction. Setup lets the base class run first
 * and then requests one extra capture output at a fixed 1920x1080 target.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.ComputeControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.ExposureControlPlugin
import com.beltevik.sdk.camerax.internal.plugins.compute.ComputePlugin

import proguard.KeepLib
import proguard.KeepName

/**
 * Internal implementation of a compute fabric.
 *
 * Available controls:
 * - [CameraControl]
 * - [ComputeControl]
 */
@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ComputeFabric constructor(
  eventDispatcher: Dispatcher<Event>,
  lifecycleController: LifecycleController,
  cameraControlPlugin: ExposureControlPlugin = ExposureControlPlugin(
    eventDispatcher,
    lifecycleController,
  ),
  computePlugin: ComputePlugin = ComputePlugin(eventDispatcher, lifecycleController),
) : BaseFabric(eventDispatcher, lifecycleController),
  CameraControl by cameraControlPlugin,
  ComputeControl by computePlugin {

  init {
    // Passes the same instances that back the delegated controls, the camera plugin first and the
    // compute plugin second.
    plus(cameraControlPlugin).plus(computePlugin)
  }

  override fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {
    super.setup(cameraInfo, outputConfigurations)
    val config = Camera2OutputConfig()
    config.captureOutput = true
    // The resolution is fixed here, because this fabric has no property for changing it.
    config.size = ImageResolution.TARGET_1920x1080
    outputConfigurations += config
  }


  /**
   * The factory always uses the default plugins; custom plugins can only be supplied through the
   * constructor.
   */
  companion object {
    /**
     * Internal factory method used to create new ComputeFabrics.
     *
     * @param eventDispatcher The event dispatcher to use.
     * @param lifecycleController The lifecycle controller to use.
     */
    @KeepLib
    @JvmStatic
    fun create(
      eventDispatcher: Dispatcher<Event>,
      lifecycleController: LifecycleController,
    ) = ComputeFabric(eventDispatcher, lifecycleController)
  }

}
