package com.beltevik.sdk.common.ext.filter.internal.impl;

/** A tone curve as an RGB lookup table (256 entries of r, g, b). */
public interface ToneCurveTextureData {
    short[] getShortArrayRGB();
}
