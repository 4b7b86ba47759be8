package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraDevice
import android.os.Build
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera2.AudioRestriction

/**
 * Applies [CameraDevice.setCameraAudioRestriction] on devices that support it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object AudioRestrictionHelper {
  /**
   * Sets the camera audio restriction; does nothing below API 30 or without a device.
   * @param cameraDevice The active camera device.
   * @param audioRestriction The restriction to set: AUDIO_RESTRICTION_(NONE|VIBRATION|VIBRATION_SOUND)
   */
  fun setAudioRestriction(cameraDevice: CameraDevice?, audioRestriction: AudioRestriction) {
    // setCameraAudioRestriction exists only from API 30 (R). Older devices or a missing device
    // leave the restriction unchanged.
    if (cameraDevice == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
      return

    val value = when (audioRestriction) {
      AudioRestriction.AUDIO_RESTRICTION_NONE -> CameraDevice.AUDIO_RESTRICTION_NONE
      AudioRestriction.AUDIO_RESTRICTION_VIBRATION -> CameraDevice.AUDIO_RESTRICTION_VIBRATION
      AudioRestriction.AUDIO_RESTRICTION_VIBRATION_SOUND ->
        CameraDevice.AUDIO_RESTRICTION_VIBRATION_SOUND
    }
    // The Kotlin property setter calls setCameraAudioRestriction.
    cameraDevice.cameraAudioRestriction = value
  }
}
