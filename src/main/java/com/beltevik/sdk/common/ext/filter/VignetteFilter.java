package com.beltevik.sdk.common.ext.filter;

import com.beltevik.sdk.common.filter.ImageFilter;

/** A vignette: darkening towards the edges from a centre, in a colour. */
public interface VignetteFilter extends ImageFilter {
    float[] getCenter();

    float[] getColor();

    float getRangeStart();
}
