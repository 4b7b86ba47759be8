/*
 * Describes one capture output of a Camera2 session: its surfaces, an optional physical camera id,
 * size, format and flags. asOutputConfiguration turns the surfaces into OutputConfiguration
 * objects aimed at that physical camera, as either one shared configuration or one per surface.
 */
package com.beltevik.sdk.camerax.camera2

import android.graphics.ImageFormat
import android.hardware.camera2.params.OutputConfiguration
import android.os.Build
import android.view.Surface
import androidx.annotation.RequiresApi
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import proguard.KeepPublic

@KeepPublic
class Camera2OutputConfig(
  override var physicalDeviceId: String? = null
) : OutputConfig {
  override val surfaces = mutableSetOf<Surface>()
  override var size: ImageResolution = Camera2SessionConfig.DEFAULT_RESOLUTION
  override var active: Boolean = true
  override var sharedSurface: Boolean = false
  override var captureOutput: Boolean = true
  override var captureOutputFormat: Int = ImageFormat.YUV_420_888
  override var key: String? = null

  /**
   * Builds the [OutputConfiguration]s of this output, all targeting [physicalDeviceId].
   *
   * With [sharedSurface] a single [OutputConfiguration] is created from the first surface,
   * otherwise every valid surface gets its own [OutputConfiguration].
   */
  @RequiresApi(Build.VERSION_CODES.P)
  fun asOutputConfiguration(): Set<OutputConfiguration> {
    return if (sharedSurface) {
      // At least one surface is required, or first() throws; the earliest-added surface is used
      // without an isValid check.
      val config = OutputConfiguration(surfaces.first())
      config.setPhysicalCameraId(physicalDeviceId)
      config.enableSurfaceSharing()
      surfaces.forEachIndexed { index, surface ->
        if (index != 0 && surface.isValid) {
          config.addSurface(surface)
        }
      }
      setOf(config)
    } else {
      surfaces.map {
        val config: OutputConfiguration? =
          if (it.isValid) {
            OutputConfiguration(it).also { out ->
              out.setPhysicalCameraId(physicalDeviceId)
            }
          } else {
            null
          }
        config
      }
        .filterNotNull()
        .toSet()
    }
  }
}
