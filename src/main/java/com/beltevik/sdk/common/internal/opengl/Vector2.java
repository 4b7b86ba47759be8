/*
 * Mutable pair of public float coordinates, both set directly by the single constructor.
 */
package com.beltevik.sdk.common.internal.opengl;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Vector2 {
    public float x = 0;
    public float y = 0;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
