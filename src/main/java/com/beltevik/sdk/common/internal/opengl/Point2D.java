package com.beltevik.sdk.common.internal.opengl;

import androidx.annotation.RestrictTo;

/**
 * A simple structure for passing 2D points between methods.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Point2D {

    /**
     * Public and mutable; any method given a point can change it.
     */
    public double x;

    public double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
