/*
 * Shared session setup for use cases that read from Camera2ImuSource. It restricts audio on
 * Camera2 builders and sets the auto-exposure target FPS range to the camera's maximum available
 * FPS.
 */
package com.beltevik.sdk.camerax.usecase

import android.hardware.camera2.CaptureRequest

import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.camera2.AudioRestriction
import com.beltevik.sdk.camerax.camera2.Camera2SessionConfig
import com.beltevik.sdk.camerax.internal.camera2.Camera2ImuSource

import proguard.KeepLib

@KeepLib
abstract class BaseFyuseUseCase<F: Fabric>: UseCase<Camera2ImuSource, F> {

    override val sourceClass: Class<out Camera2ImuSource>
        get() = Camera2ImuSource::class.java

    override fun configureSessionConfig(cameraInfo: CameraInfo, sessionConfigBuilder: SessionConfigBuilder) {
        // Other builder types skip the audio restriction but still get the FPS range.
        if (sessionConfigBuilder is Camera2SessionConfig.Builder) {
            sessionConfigBuilder.audioRestriction = AudioRestriction.AUDIO_RESTRICTION_VIBRATION_SOUND
        }
        sessionConfigBuilder.config.put(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, cameraInfo.maxAvailableFPS)
    }
}
