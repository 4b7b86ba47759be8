/*
 * Use case that pairs Camera2Source with PictureFabric. Its only session change is choosing the
 * preview capture template.
 */
package com.beltevik.sdk.camerax.usecase

import android.hardware.camera2.CameraDevice

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.internal.camera2.Camera2Source
import com.beltevik.sdk.camerax.internal.fabrics.PictureFabric

import proguard.KeepLib

@KeepLib
object PictureUseCase : UseCase<Camera2Source, PictureFabric> {

    override val fabricClass: Class<out PictureFabric>
        get() = PictureFabric::class.java

    override val sourceClass: Class<out Camera2Source>
        get() = Camera2Source::class.java

    override fun configureSessionConfig(cameraInfo: CameraInfo, sessionConfigBuilder: SessionConfigBuilder) {
        // Only the template is set here; unlike the fyuse use cases, no FPS range or audio
        // restriction is applied.
        sessionConfigBuilder.template = CameraDevice.TEMPLATE_PREVIEW
    }

}
