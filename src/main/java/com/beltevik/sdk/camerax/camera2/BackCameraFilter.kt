/*
 * Predicate accepting only cameras whose lens faces back; getBackCamera hands it to findCameras to
 * choose one.
 */
package com.beltevik.sdk.camerax.camera2

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.LensFacing

internal object BackCameraFilter : (CameraInfo) -> Boolean {
  private fun isBackCamera(cameraInfo: CameraInfo): Boolean =
    cameraInfo.lensFacing == LensFacing.BACK

  override fun invoke(cameraInfo: CameraInfo) = isBackCamera(cameraInfo)
}
