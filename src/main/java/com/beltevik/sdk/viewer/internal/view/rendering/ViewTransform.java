package com.beltevik.sdk.viewer.internal.view.rendering;

import android.opengl.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * FyuseView view transformation helper class
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ViewTransform {

    private static final float MAX_SCALE = 4f;

    private float[] matrix = new float[16];
    private float scale = 1.0f;

    {
        Matrix.setIdentityM(matrix, 0);
    }

    /**
     * Keeps the translation within ±(scale - 1) so the scaled quad still covers clip space. At
     * scale 1 it is forced to 0.
     */
    private void clampTranslation() {
        matrix[12] = Math.min(scale - 1, Math.max(1 - scale, matrix[12]));
        matrix[13] = Math.min(scale - 1, Math.max(1 - scale, matrix[13]));
    }

    /**
     * Scale the image by given scale at point x,y
     * @param scale Scale
     * @param x Touch point x
     * @param y Touch point y
     * @param viewWH View width and height
     */
    public void zoomAt(float scale, float x, float y, float[] viewWH) {
        float gw = 2.0f;

        float px = x / viewWH[0] * gw;
        float py = (1.0f - (y / viewWH[1])) * gw;

        // g is the touch point in the unzoomed [-1, 1] range, and shifting by g * ds keeps it
        // under the finger. Example: at scale 1, a touch at the right edge zoomed to 2 gives a
        // translation of -1.
        float gx = (px - 1.f - matrix[12]) / this.scale;
        float gy = (py - 1.f - matrix[13]) / this.scale;
        float ns = Math.min(MAX_SCALE, Math.max(1.f, this.scale * scale));

        float ds = ns - this.scale;
        matrix[0] = ns;
        matrix[5] = ns;

        matrix[12] -= gx * ds;
        matrix[13] -= gy * ds;

        this.scale = ns;
        clampTranslation();
    }

    public void pan(float dx, float dy, float[] wh) {
        // Pixels become clip units at 2 / width per pixel; y is subtracted because view y grows
        // downward.
        matrix[12] += 2f * dx / wh[0];
        matrix[13] -= 2f * dy / wh[1];
        clampTranslation();
    }

    @NonNull
    public float[] getMatrix() {
        return matrix;
    }

    public void reset() {
        Matrix.setIdentityM(matrix, 0);
        this.scale = 1.0f;
    }
}
