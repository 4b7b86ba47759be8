/*
 * Builds a picture capture fabric from an exposure plugin and a picture capture plugin that share
 * one event dispatcher and lifecycle controller. CameraControl and PictureCaptureControl calls go
 * to those plugins through interface delegation, except targetImageFormat, which the fabric
 * overrides itself. Setup adds no output of its own. Instead, once the base class has run, it
 * hands the same camera info and output set to the capture plugin.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera.UseCase
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.PictureCaptureControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.ExposureControlPlugin
import com.beltevik.sdk.camerax.internal.plugins.picture.PictureCapturePlugin

import proguard.KeepLib
import proguard.KeepName

/**
 * Internal implementation of a picture capture fabric.
 *
 * Available controls:
 * - [CameraControl]
 * - [PictureCaptureControl]
 */
@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
class PictureFabric constructor(
  eventDispatcher: Dispatcher<Event>,
  lifecycleController: LifecycleController,
  cameraControlPlugin: ExposureControlPlugin = ExposureControlPlugin(
    eventDispatcher,
    lifecycleController,
  ),
  private val capturePlugin: PictureCapturePlugin = PictureCapturePlugin(eventDispatcher, lifecycleController),
) : BaseFabric(eventDispatcher, lifecycleController),
  CameraControl by cameraControlPlugin,
  PictureCaptureControl by capturePlugin {

  /**
   * An explicit override wins over the delegated member, so this fabric always reports JPEG
   * whatever the plugin itself returns.
   */
  override val targetImageFormat: UseCase = UseCase.JPEG

  init {
    plus(cameraControlPlugin).plus(capturePlugin)
  }

  override fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {
    super.setup(cameraInfo, outputConfigurations)
    // The capture plugin is stored as a property so it can be reached here. It receives the set
    // only after the base class's setup has finished with it.
    capturePlugin.setup(
      cameraInfo,
      outputConfigurations,
    )
  }

  companion object {
    /**
     * Internal factory method used to create new PictureFabrics.
     *
     * @param eventDispatcher The event dispatcher to use.
     * @param lifecycleController The lifecycle controller to use.
     */
    @KeepLib
    @JvmStatic
    fun create(
      eventDispatcher: Dispatcher<Event>,
      lifecycleController: LifecycleController,
    ) = PictureFabric(eventDispatcher, lifecycleController)
  }

}
