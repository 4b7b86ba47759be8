/*
 * Assembles a recording fabric from an exposure control plugin and a video capture plugin. Calls
 * on [CameraControl] are delegated to the first, and calls on [RecordingCaptureControl] to the
 * second. Both plugins are then chained onto the base fabric with plus. Unless given, the plugins
 * are fresh instances sharing the fabric's dispatcher and lifecycle controller.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.RecordingCaptureControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.ExposureControlPlugin
import com.beltevik.sdk.camerax.internal.plugins.video.VideoCapturePlugin
import proguard.KeepLib
import proguard.KeepName

/**
 * Internal implementation of a video recording fabric.
 *
 * Available controls:
 * - [CameraControl]
 * - [RecordingCaptureControl]
 */
@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
class VideoFabric constructor(
  eventDispatcher: Dispatcher<Event>,
  lifecycleController: LifecycleController,
  cameraControlPlugin: ExposureControlPlugin = ExposureControlPlugin(eventDispatcher, lifecycleController),
  private val videoPlugin: VideoCapturePlugin = VideoCapturePlugin(eventDispatcher, lifecycleController),
) : BaseFabric(eventDispatcher, lifecycleController),
  CameraControl by cameraControlPlugin,
  RecordingCaptureControl by videoPlugin {

  init {
    plus(cameraControlPlugin).plus(videoPlugin)
  }

  /**
   * Base outputs first, then the plugin adds the recording surface's output.
   */
  override fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {
    // The base outputs go in first, so the video plugin receives the set already holding them and
    // adds to it.
    super.setup(cameraInfo, outputConfigurations)
    videoPlugin.setup(cameraInfo, outputConfigurations)
  }

  companion object {
    /**
     * Creates the fabric with both default plugins.
     */
    @KeepLib
    @JvmStatic
    fun create(
      eventDispatcher: Dispatcher<Event>,
      lifecycleController: LifecycleController,
    ) = VideoFabric(eventDispatcher, lifecycleController)
  }
}
