package com.beltevik.sdk.camerax.camera

import android.view.Surface
import proguard.KeepLib

/**
 * Individual output configurations containing an output surface
 */
@KeepLib
interface OutputConfig {
    /**
     * The [surfaces] that this [OutputConfig] represents.
     */
    val surfaces: Set<Surface>

    /**
     * The [ImageResolution] of the current output surface.
     */
    val size: ImageResolution

    /**
     * The physical device id if given otherwise null.
     */
    var physicalDeviceId: String?

    /**
     * A key used to identify the destination for these images.
     */
    var key: String?

    /**
     * The associated capture output format.
     */
    var captureOutputFormat: Int

    /**
     * Will the surfaces be shared for capture and preview.
     */
    var sharedSurface: Boolean

    /**
     * This output is set to active.
     */
    var active: Boolean

    /**
     * Whether this output is used for capturing.
     */
    var captureOutput: Boolean
}
