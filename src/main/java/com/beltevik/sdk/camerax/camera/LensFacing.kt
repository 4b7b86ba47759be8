package com.beltevik.sdk.camerax.camera

import proguard.KeepLib

/**
 * Enum that describes the facing of the camera.
 */
@KeepLib
enum class LensFacing {
    /**
     * Declaration order fixes the ordinals, so inserting a facing shifts those of later values.
     */
    FRONT,
    BACK,
    DEPTH,
    UNDEFINED
}
