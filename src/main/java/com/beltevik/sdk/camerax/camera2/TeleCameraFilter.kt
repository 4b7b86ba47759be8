/*
 * Matches cameras by lens facing only; getTeleCamera then narrows them by supported size and the
 * largest focal length.
 */
package com.beltevik.sdk.camerax.camera2

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.LensFacing

internal class TeleCameraFilter(private val facing: LensFacing) : (CameraInfo) -> Boolean {

  fun matchesLensFacing(cameraInfo: CameraInfo): Boolean =
    cameraInfo.lensFacing == facing

  override fun invoke(cameraInfo: CameraInfo) = matchesLensFacing(cameraInfo)
}
