/*
 * Use case that pairs Camera2Source with VideoFabric. Like ComputeUseCase, it leaves session
 * configuration to the shared helper, which makes no change to the builder.
 */
package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.internal.camera2.Camera2Source
import com.beltevik.sdk.camerax.internal.fabrics.VideoFabric

import proguard.KeepLib

@KeepLib
object VideoUseCase : UseCase<Camera2Source, VideoFabric> {
    override val fabricClass: Class<out VideoFabric>
        get() = VideoFabric::class.java

    override val sourceClass: Class<out Camera2Source>
        get() = Camera2Source::class.java

    override fun configureSessionConfig(info: CameraInfo, builder: SessionConfigBuilder) =
        UseCase.SessionConfigHelper.applySessionConfig(this, info, builder)
}
