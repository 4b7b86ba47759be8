package com.beltevik.sdk.camerax.camera2

import proguard.KeepLib

/**
 * This class represents a logical camera and its underlying physical cameras.
 *
 * [physicalId1] and [physicalId2] are both physical IDs of this logical camera.
 */
@KeepLib
data class DualCamera(
    val logicalCamera: Camera2CameraInfo,
    val physicalId1: String,
    val physicalId2: String
)
