/*
 * Predicate matching cameras whose lens facing equals the one given at construction;
 * cameraIdsForLensFacing filters the listed cameras with it.
 */
package com.beltevik.sdk.camerax.camera2

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.LensFacing

internal class LensFacingFilter(private val facing: LensFacing) : (CameraInfo) -> Boolean {
  fun matchesLensFacing(cameraInfo: CameraInfo): Boolean =
    cameraInfo.lensFacing == facing

  override fun invoke(cameraInfo: CameraInfo) = matchesLensFacing(cameraInfo)
}
