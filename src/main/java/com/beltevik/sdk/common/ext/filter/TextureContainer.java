/*
 * Pairs a GL texture id with the image size and the drawing transform. The texture comes either
 * from initTexture, which generates a linearly filtered, edge-clamped 2D texture, or from an id
 * passed to the constructor. setBitmap then uploads pixels into it and records the bitmap's size,
 * and releaseTexture deletes it and zeroes the id. The GL calls need a context current on the
 * calling thread.
 */
package com.beltevik.sdk.common.ext.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.opengl.Point2D;

/**
 * A GL texture holding the image a filter chain draws, with its size and the transform it is
 * drawn with (whose inverse maps clip space back to the image).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class TextureContainer {
    private int textureId;
    private int width;
    private int height;
    private float aspectRatio = 1f;
    private final float[] transform = new float[16];
    private final float[] inverseClipping = new float[16];

    public TextureContainer() {
        Matrix.setIdentityM(transform, 0);
        Matrix.setIdentityM(inverseClipping, 0);
    }

    public TextureContainer(int textureId, int width, int height) {
        this();
        this.textureId = textureId;
        setImageSize(width, height);
    }

    private void setImageSize(int width, int height) {
        this.width = width;
        this.height = height;
        // A zero height leaves the ratio at 1 instead of dividing by zero; 1920 by 1080 gives
        // about 1.78.
        aspectRatio = height == 0 ? 1f : (float) width / height;
    }

    public void initTexture() {
        final int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public void releaseTexture() {
        // Id 0 means there is no texture, so a second release does nothing.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    /** Uploads the bitmap into the texture. */
    public void setBitmap(Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        setImageSize(bitmap.getWidth(), bitmap.getHeight());
    }

    public void setTransform(float[] matrix) {
        System.arraycopy(matrix, 0, transform, 0, 16);
        // A singular transform, such as one that scales to zero, cannot be inverted, so the
        // inverse falls back to identity.
        if (!Matrix.invertM(inverseClipping, 0, transform, 0)) {
            Matrix.setIdentityM(inverseClipping, 0);
        }
    }

    public void setSize(Point2D size) {
        // The point's coordinates are truncated to whole pixels, so (640.9, 480.2) becomes 640 by
        // 480.
        setImageSize((int) size.x, (int) size.y);
    }

    public int getTextureId() {
        return textureId;
    }

    public float[] getInverseClippingMatrix() {
        // Callers get the live array, which the next setTransform overwrites.
        return inverseClipping;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
