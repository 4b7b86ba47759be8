package com.beltevik.sdk.camerax.controls

import proguard.KeepLib

/**
 * Enables low-light mode for the camera source. Processing compute needs to be enabled
 * to apply the changes to the currently running source.
 */
@KeepLib
interface ScalingExposureControl : Control {
    /**
     * Set separately from enableScaling, and as noted above it reaches a running source only with
     * compute enabled.
     */
    var enableLowLightMode : Boolean
    /**
     * If enabled downscales the output from the source and applies the scaling to compute
     * output buffer. This reduces CPU/GPU processing needed for the high-resolution input,
     * but needs if enabled to upscale using the underlying implementation of the compute plugin.
     */
    var enableScaling : Boolean
}
