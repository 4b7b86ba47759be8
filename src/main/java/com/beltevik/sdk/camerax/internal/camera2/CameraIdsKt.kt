package com.beltevik.sdk.camerax.internal.camera2

import android.hardware.camera2.CameraManager
import com.beltevik.sdk.common.DLog

// cache for camera ids
private var _sSetOfCameras: Set<String>? = null

/**
 * Retrieves the camera ids from the camera manager.
 *
 * @param breakOnFirst stop as soon as a camera is not accessible anymore to get the list of camera's available.
 * Set this param to be `false` to determine all possible camera's. (This may work in different ways if there exists a camera which is not accessible by the [CameraManager] on the devices.)
 */
fun CameraManager.getCameraIds(breakOnFirst: Boolean = true): Set<String> {
    // The first result is cached for the process, so later calls ignore breakOnFirst and never
    // rescan.
    if (_sSetOfCameras != null) return _sSetOfCameras!!

    LinkedHashSet<String>().let { setIds ->
        for (i in 0..1000) {
            // Hard limit of 1000 here.
            try {
                val cameraId = "$i"
                getCameraCharacteristics(cameraId) // Test if there
                setIds.add(cameraId)
            } catch (e: Exception) {
                // Ids are probed as consecutive integers, so with breakOnFirst a gap ends the
                // scan: ids 0, 1, 3 give {0, 1}.
                if (breakOnFirst) break
            }
        }
        DLog.e("FyuseSDK", setIds.joinToString(","))
        _sSetOfCameras = setIds
    }

    return _sSetOfCameras!!
}
