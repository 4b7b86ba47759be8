package com.beltevik.sdk.camerax.camera

import proguard.KeepLib

/**
 * Different use cases to select a output target resolution.
 */
@KeepLib
enum class UseCase {
    /**
     * Every value needs an entry in CameraInfo.targetResolutions, because retrieve throws for a
     * missing use case.
     */
    YUV_ENCODER,
    YUV,
    JPEG,
}
