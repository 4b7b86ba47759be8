/*
 * Exposes Camera2Source's cameraInfo as a mutable Kotlin property reference; get reads it and set
 * writes it, casting the value to CameraInfo.
 */
package com.beltevik.sdk.camerax.internal.camera2

import com.beltevik.sdk.camerax.camera.CameraInfo

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CameraInfoProperty(c: Camera2Source): MutablePropertyReference0Impl(
    c, Camera2Source::class.java, "cameraInfo", "getCameraInfo()Lcom/beltevik/sdk/camerax/camera/CameraInfo;", 0
) {
    override fun get(): Any? {
        return (receiver as Camera2Source).cameraInfo
    }

    override fun set(value: Any?) {
        (receiver as Camera2Source).cameraInfo = value as CameraInfo
    }
}
