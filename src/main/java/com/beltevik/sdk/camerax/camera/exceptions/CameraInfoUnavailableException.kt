package com.beltevik.sdk.camerax.camera.exceptions

import proguard.KeepLib

/**
 * Thrown when the characteristics of a camera can't be read or no camera matches a request.
 */
@KeepLib
class CameraInfoUnavailableException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    Exception(message, cause)
