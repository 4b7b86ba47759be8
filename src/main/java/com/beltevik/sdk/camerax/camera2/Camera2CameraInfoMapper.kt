/*
 * Maps a camera id paired with its Camera2 characteristics into a Camera2CameraInfo when the
 * factory lists cameras.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraCharacteristics

internal object Camera2CameraInfoMapper : ((Pair<String, CameraCharacteristics>) -> Camera2CameraInfo) {
    override fun invoke(pair: Pair<String, CameraCharacteristics>): Camera2CameraInfo {
        return Camera2CameraInfo(pair.first, pair.second)
    }
}
