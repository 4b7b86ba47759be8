/*
 * Declares a control whose capture resolution can be read and set.
 */
package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.camera.ImageResolution

import proguard.KeepLib

@KeepLib
interface CaptureControl : Control {
    var captureResolution : ImageResolution
}
