/*
 * Caps the width at 960 and scales the height by the same ratio, truncating it.
 */
package com.beltevik.sdk.processor.internal.resize;

import androidx.annotation.RestrictTo;

/**
 * Limits dimensions based on width while keeping the aspect ratio
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SizeLimiter {

    private static final int MAX_SIZE = 960;

    public static int[] limitDimensions(int width, int height) {
        if (width > MAX_SIZE) {
            double factor = height * 1.0 / width;
            double newHeight = factor * MAX_SIZE;
            // For 1920x1080, the factor 0.5625 gives a height of 540.
            height = (int) newHeight;
            width = MAX_SIZE;
        }
        return new int[]{width, height};

    }
}
