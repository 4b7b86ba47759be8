package com.beltevik.sdk.common.internal.opengl;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Represents an OpenGl resource like textures, buffers, shaders, etc. that can be released
 * and that notifies an optional {@link GlResourceListener}.
 *
 * @param <RTYPE> a self reference type to reference a concrete type, extending this class. This way fluent API calls return the correct concrete reference type.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface GlResource<RTYPE> {

    /**
     * Sets custom listener implementation to receive bind and unbind events
     * @param listener optional listener
     * @return self-reference for fluent config
     */
    RTYPE setListener(@Nullable GlResourceListener listener);

    /**
     * Checks whether the instance has been released.
     * @return true if released, false else
     */
    boolean isReleased();

    /**
     * Explicitly frees all related internal resources. Must be called from the thread holding the GL context.
     */
    void release();

    /**
     * Checks whether this instance has a listener assigned.
     * @return true if a listener was set up, false else
     */
    boolean hasListener();

    /**
     * Notifies the listener, if any, and removes it
     */
    void clearListener();
}
