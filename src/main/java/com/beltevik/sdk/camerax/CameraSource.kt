package com.beltevik.sdk.camerax

import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfig
import proguard.KeepLib

/**
 * Marker interface for sources that are cameras.
 *
 * Camera sources are always created together with a Fabric instance.
 * They also need [CameraInfo] and [SessionConfig] data on configuration.
 *
 * @see [BeltevikCameraX.bind]
 *
 */
@KeepLib
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface CameraSource : Source {
    /**
     * The [CameraInfo] associated with the current and future settings of this Camera.
     */
    var cameraInfo: CameraInfo

    /**
     * Setup for changed configurations and values.
     * It is possible that not all set data is observed back through the getter and changes
     * are only observable through [SetupChangedEvent] with the ability to react to changed
     * data individually.
     *
     * It is up to the Source implementation to decide how they separate the data passed in.
     * It is required to have each passed in change to be marked and processed accordingly, but
     * there is no obligation to also store the data immediately.
     *
     * @param cameraInfo info that is the base of the current camera state.
     *                   It is possible that it was just changed or was set before
     * @param sessionConfig the *previous/current* session config that is currently applied if set
     *        note: the **new** updated state can be retrieved by waiting for a
     *              [com.beltevik.sdk.camerax.events.SetupChangedEvent]
     *              and retrieving via getter: getSessionConfig(). Only apply the newest versions!
     */
    fun setup(cameraInfo: CameraInfo, sessionConfig: SessionConfig)

    /**
     * Update the configurations if changed already, but don't fully re-open the camera.
     * It is possible that not all set data is observed back through the getter and changes
     * are only observable through [SetupChangedEvent] with the ability to react to changed
     * data individually.
     *
     * It is up to the Source implementation to decide how they separate the data passed in.
     * It is required to have each passed in change to be marked and processed accordingly, but
     * there is no obligation to also store the data immediately.
     *
     * @param cameraInfo info that is the base of the current camera state.
     *                      It is possible that it was just changed or was set before
     *                      If null is present, the source should use the [cameraInfo] value!
     * @param sessionConfig the *previous/current* session config that is currently applied if set.
     *                      If null is present, the source should use the [sessionConfig] value!
     * note: the **new** updated state can be retrieved by waiting for a
     *       [com.beltevik.sdk.camerax.events.SetupChangedEvent]
     *       and retrieving via getter: getSessionConfig() and getCameraInfo().
     *       Only apply the newest versions only when handling the event!
     */
    fun update(cameraInfo: CameraInfo? = null, sessionConfig: SessionConfig? = null)
}
