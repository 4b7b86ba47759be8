package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.CaptureRequest
import android.view.Surface
import proguard.KeepLib

/**
 * A CaptureSession and CaptureRequest Config.
 *
 * Used when creating a new CameraCaptureSession from the [Camera] interface,
 * or adding additional configuration to a specific [CaptureRequest].
 */
@KeepLib
interface Config {
    /**
     * An optional tag of this configuration.
     */
    var tag: String?

    /**
     * The capture request template, if set.
     */
    var template: Int?

    /**
     * Getter for all configurations within this object for reference.
     */
    fun get(): HashMap<CaptureRequest.Key<*>, Any>

    /**
     * Removes all current set CaptureRequest configurations.
     */
    fun clear()

    /**
     * Puts the [value] to [key].
     * it overrides any previous value set for the [CaptureRequest.Key].
     *
     * @param key The settings of a [CaptureRequest.Key] to be overridden.
     * @param value The setting that will be set.
     */
    fun put(key: CaptureRequest.Key<*>, value: Any): Any?

    /**
     * Applies a new [config] and overrides any existing keys.
     *
     *  @param config Overrides current settings in this instance of [Config].
     */
    fun apply(config: Config): Config

    /**
     * The capture callback of this configuration.
     */
    val callback: CameraCaptureCallback?

    /**
     * To which output surfaces does this configuration belong to?
     */
    val surfaces: Set<Surface>?

    /**
     * Whether this configuration only configures surfaces.
     */
    val configSurfaceOnly: Boolean
}
