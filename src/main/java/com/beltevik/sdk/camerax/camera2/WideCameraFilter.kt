/*
 * Matches cameras by lens facing only; getWideCamera then narrows them by supported size and the
 * smallest focal length.
 */
package com.beltevik.sdk.camerax.camera2

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.LensFacing

internal class WideCameraFilter(private val facing: LensFacing) : (CameraInfo) -> Boolean {

  fun matchesLensFacing(cameraInfo: CameraInfo): Boolean =
    cameraInfo.lensFacing == facing

  override fun invoke(cameraInfo: CameraInfo) = matchesLensFacing(cameraInfo)
}
