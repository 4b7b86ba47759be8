package com.beltevik.sdk.ext.carmodeflow.camera.storage

import androidx.annotation.RestrictTo

/**
 * Contains data about the device. Fields are populated via http request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
data class DeviceInfo(
    var model: String = "",
    var deviceVersion: String = "",
    var serialNumber: String = ""
)
