package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.Source
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder

import proguard.KeepLib

/**
 * Pairs the source type a mode reads from with the fabric type that processes it. Both are given
 * as classes.
 */
@KeepLib
interface UseCase<S : Source, F : Fabric> {

    /** Source class type */
    val sourceClass: Class<out S>

    /** Fabric class type */
    val fabricClass: Class<out F>

    object SessionConfigHelper {
        @JvmStatic
        fun <S : Source, F : Fabric> applySessionConfig(useCase: UseCase<out S, out F>, cameraInfo: CameraInfo, sessionConfigBuilder: SessionConfigBuilder) {
            // Default configuration: nothing is applied.
        }
    }

    /**
     * Configure the session config/request by adding `UseCase` specific properties.
     *
     * @param cameraInfo The detected configuration of the current camera.
     * @param sessionConfigBuilder The camera session builder.
     */
    fun configureSessionConfig(cameraInfo: CameraInfo, sessionConfigBuilder: SessionConfigBuilder)
}
