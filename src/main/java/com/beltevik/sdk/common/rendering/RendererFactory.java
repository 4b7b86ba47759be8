package com.beltevik.sdk.common.rendering;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Creates a renderer for a render delegate and an optional listener.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface RendererFactory <RENDERCLASS extends FyuseRenderer> {
    /**
     * delegate must be non-null and listener may be null. The concrete RENDERCLASS return type
     * spares callers a cast.
     */
    RENDERCLASS create(@NonNull RenderDelegate delegate, @Nullable FyuseRenderer.RendererListener listener);
}
