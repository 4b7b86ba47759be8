package com.beltevik.sdk.processor.internal;

import android.graphics.Matrix;

import androidx.annotation.RestrictTo;

import beltevik.vislib.TransformationParameters;
import beltevik.vislib.TransformationParametersVec;

/**
 * Holds the per-frame stabilisation transforms (scale, rotation, shift around the frame centre)
 * and gives them as an android {@link Matrix} in pixels or as an inverse GL matrix in clip space.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TransformHelper {

    private final int width;
    private final int height;
    private float scale = 1f;
    private boolean flipped;
    private TransformationParametersVec params;

    public TransformHelper(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void setTransformParams(TransformationParametersVec params) {
        this.params = params;
    }

    /**
     * The transform of frame {@code index} in pixels; frames without parameters only get the
     * global scale (and the flip).
     */
    public Matrix getMatrix(int index) {
        float cx = width / 2f;
        float cy = height / 2f;
        Matrix m = new Matrix();
        m.setTranslate(-cx, -cy);
        TransformationParameters p = params != null && index >= 0 && index < (int) params.size() ? params.get(index) : null;
        float s = scale;
        if (p != null) {
            m.postRotate((float) Math.toDegrees(p.getTheta()));
            s *= (float) p.getScale();
        }
        m.postScale(s, s);
        m.postTranslate(cx, cy);
        if (p != null) {
            m.postTranslate((float) p.getX(), (float) p.getY());
        }
        if (flipped) {
            m.postScale(1f, -1f, cx, cy);
        }
        return m;
    }

    /**
     * The inverse of {@link #getMatrix(int)} in GL clip space, as a column-major 4x4 matrix.
     */
    public float[] getInverseMatrix(int index) {
        Matrix inverse = new Matrix();
        getMatrix(index).invert(inverse);
        Matrix clip = new Matrix();
        clip.setScale(width / 2f, height / 2f);
        clip.postTranslate(width / 2f, height / 2f);
        clip.postConcat(inverse);
        clip.postScale(2f / width, 2f / height);
        clip.postTranslate(-1f, -1f);
        float[] v = new float[9];
        clip.getValues(v);
        return new float[]{
            v[0], v[3], 0f, v[6],
            v[1], v[4], 0f, v[7],
            0f, 0f, 1f, 0f,
            v[2], v[5], 0f, v[8]};
    }
}
