package com.beltevik.sdk.viewer.internal.view.tweening;

import android.graphics.Matrix;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.scale.FloatProvider;

/**
 * A position between two frames: the frame below it, how far the tween has moved on to the next
 * frame (the blend), and the transforms that take each frame's image to the tweened view.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class TweenState implements FloatProvider {

    private final float position;
    private final int frameIndex;
    private float blend = 0f;
    private final Matrix fromMatrix = new Matrix();
    private final Matrix toMatrix = new Matrix();

    public TweenState(float position, int frameIndex) {
        this.position = position;
        this.frameIndex = frameIndex;
    }

    /** The frame position. */
    @Override
    public float getScale() {
        return position;
    }

    /** The blend between the frame and the next one, 0..1. */
    public float getBlend() {
        return blend;
    }

    public void setBlend(float blend) {
        this.blend = blend;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public Matrix getFromMatrix() {
        return fromMatrix;
    }

    public Matrix getToMatrix() {
        return toMatrix;
    }
}
