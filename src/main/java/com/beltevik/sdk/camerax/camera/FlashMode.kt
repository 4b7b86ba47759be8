package com.beltevik.sdk.camerax.camera

import proguard.KeepLib

/**
 * The flash mode of a still capture: AE runs with the flash off, always fired or fired when needed.
 */
@KeepLib
enum class FlashMode {
    OFF, ON, AUTO
}
