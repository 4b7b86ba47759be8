package com.beltevik.sdk.viewer.internal.view.tweening;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.scale.FloatProvider;

/** A frame position (fractional between two frames) that the render delegates draw. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FloatTweenValue implements FloatProvider {

    protected final float value;

    public FloatTweenValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @Override
    public float getScale() {
        return value;
    }
}
