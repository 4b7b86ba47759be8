package com.beltevik.sdk.common.internal.opengl;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Listener to receive bind and unbind events of a resource
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface GlResourceListener {

    /**
     * Called when this listener is removed from a resource
     * @param resource the resource the listener was removed from
     */
    void onUnbind(@NonNull GlResource resource);

    /**
     * Called when this listener is set on a resource
     * @param resource the resource the listener was set on
     */
    void onBind(@NonNull GlResource resource);
}
