package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CaptureRequest
import android.view.Surface
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.camera.Config
import proguard.KeepPublic

/**
 * The Camera2 [Config]: capture request keys and values, with an optional template, tag, callback
 * and target surfaces.
 */
@KeepPublic
class Camera2Config : Config {
    private val values = HashMap<CaptureRequest.Key<*>, Any>()
    override var tag: String? = null
    override var template: Int? = null
    override var callback: CameraCaptureCallback? = null
    override var surfaces: Set<Surface>? = null
    override var configSurfaceOnly: Boolean = false

    override fun get(): HashMap<CaptureRequest.Key<*>, Any> = values

    override fun clear() {
        values.clear()
    }

    override fun put(key: CaptureRequest.Key<*>, value: Any): Any? = values.put(key, value)

    /** Takes over the keys of [config], and its template, tag, callback and surfaces where set. */
    override fun apply(config: Config): Config {
        values.putAll(config.get())
        config.template?.let { template = it }
        config.tag?.let { tag = it }
        config.callback?.let { callback = it }
        config.surfaces?.let { surfaces = it }
        configSurfaceOnly = configSurfaceOnly || config.configSurfaceOnly
        return this
    }
}
