package com.beltevik.sdk.camerax.display

/**
 * Bound property reference to the display's `_previewSurface`.
 */
internal val DirectTextureViewDisplay.previewSurfaceProperty
    /**
     * Each access builds a reference bound to this display instance, so reads and writes go
     * through its field.
     */
    inline get() = this::_previewSurface
