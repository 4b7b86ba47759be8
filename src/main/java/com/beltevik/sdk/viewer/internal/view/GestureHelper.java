package com.beltevik.sdk.viewer.internal.view;

import androidx.annotation.RestrictTo;

/**
 * Gesture helper of a display control, created on first use by getGestureHelper.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class GestureHelper {

    private final FyuseDisplayControl<?> control;

    public GestureHelper(FyuseDisplayControl<?> control) {
        this.control = control;
    }
}
