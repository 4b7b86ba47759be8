package com.beltevik.sdk.common.ext.internal.compute;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.camerax.camera.ImageResolution;

/**
 * A recording's processing work that takes the camera's images; it may ask for the resolution it
 * processes them at.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ImageProvider extends ProcessingCallback {
    /** The processing resolution wanted, or null for none of its own. */
    @Nullable
    ImageResolution getProcessor();
}
