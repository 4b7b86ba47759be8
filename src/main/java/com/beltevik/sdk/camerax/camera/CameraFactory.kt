package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.CameraAccessException
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.exceptions.CameraInfoUnavailableException
import com.beltevik.sdk.camerax.events.Event
import proguard.KeepLib

/**
 * A Factory interface to new camera instances
 */
@KeepLib
interface CameraFactory {

    /**
     * Get the list of available camera ids.
     */
    @get:Throws(CameraInfoUnavailableException::class, CameraAccessException::class)
    val availableCameraIds: Set<String>

    /**
     * Get the cameras facing to [lensFacing].
     */
    @Throws(CameraInfoUnavailableException::class, CameraAccessException::class)
    fun cameraIdsForLensFacing(lensFacing: LensFacing): Set<CameraInfo>

    /**
     * Get the cameras accepted by [filter].
     */
    @Throws(CameraInfoUnavailableException::class, CameraAccessException::class)
    fun resolveCameraId(filter: (CameraInfo) -> Boolean): Set<CameraInfo>

    /**
     * Get the [Camera] for [cameraId].
     */
    fun getCamera(
        cameraId: String,
        eventDispatcher: Dispatcher<Event>,
        lifecycleController: LifecycleController
    ): Camera
}
