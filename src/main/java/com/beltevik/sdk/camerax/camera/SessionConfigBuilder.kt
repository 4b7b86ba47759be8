package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.CameraCaptureSession
import proguard.KeepLib

/**
 * The static session configuration of what is allowed and what is to be applied to every
 * [CaptureRequest]
 */
@KeepLib
interface SessionConfigBuilder {

    /**
     * The capture request template.
     */
    var template: Int

    /**
     * The string tag of the session configuration.
     */
    var tag: String?

    /**
     * The state callbacks.
     */
    val sessionStateCallbacks: Set<CameraCaptureSession.StateCallback>

    /**
     * The session configuration available in SessionConfig
     */
    var config: Config

    /**
     * All capture callbacks.
     */
    val cameraCaptureCallbacks: Set<CameraCaptureCallback>

    /**
     * All [OutputConfig]s that can be used to request output streams.
     */
    val outputConfigs: Set<out OutputConfig>
}
