package com.beltevik.sdk.camerax.camera2

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.LensFacing

/**
 * Predicate accepting only cameras whose lens faces front; getFrontCamera hands it to findCameras
 * to choose the front camera.
 */
internal object FrontCameraFilter : (CameraInfo) -> Boolean {
  private fun isFrontCamera(cameraInfo: CameraInfo): Boolean =
    cameraInfo.lensFacing == LensFacing.FRONT

  override fun invoke(cameraInfo: CameraInfo): Boolean = isFrontCamera(cameraInfo)
}
