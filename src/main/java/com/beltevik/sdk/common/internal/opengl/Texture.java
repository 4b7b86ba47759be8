/*
 * Wraps one OpenGL ES texture handle for a given target: it creates or adopts the handle, binds it
 * to a texture unit and deletes it on release(). The filter, wrap and pixel format fields are only
 * stored here; subclasses such as Texture2D push them to GL while the texture is bound. The RTYPE
 * parameter lets setListener return the subclass type for chaining.
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * Internal class representing an OpenGLES texture
 *
 * @param <RTYPE> chained return type for parameter-setting functions
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Texture<RTYPE> implements GlResource<RTYPE> {

    private static final String TAG = "Texture";
    /**
     * 0 means there is no handle, either because release() ran or because the adopting constructor
     * was given 0.
     */
    protected int textureId;
    protected int target;

    protected boolean released = false;
    protected GlResourceListener owner = null;

    // texture parameters
    protected int minFilter = GLES20.GL_LINEAR;
    protected int magFilter = GLES20.GL_LINEAR;
    protected int wrapMode = GLES20.GL_CLAMP_TO_EDGE;

    /**
     * Records the format of the last upload or allocation; unpackAlignment works from the internal
     * format.
     */
    protected int internalFormat = GLES20.GL_RGBA;
    protected int pixelFormat = GLES20.GL_RGBA;
    protected int pixelType = GLES20.GL_UNSIGNED_BYTE;

    /**
     * Generates a new handle. This needs a current GL context; otherwise GL yields 0 and this
     * throws GlException.
     */
    public Texture(int t) throws GlException {
        int[] texArray = {0};
        target = t;
        GLES20.glGenTextures(1, texArray, 0);
        textureId = texArray[0];
        if (textureId == 0) {
            throw new GlException("Cannot create texture, valid GL context ?");
        }
    }

    /**
     * Adopts an existing handle without generating one; release() will still delete it if it is
     * non-zero.
     */
    public Texture(int t, int textureId) {
        target = t;
        this.textureId = textureId;
    }

    public Texture setFilter(int minFilter, int magFilter) {
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public RTYPE setListener(@Nullable GlResourceListener listener) {
        // onBind runs before owner is assigned, so hasListener() is still false inside that
        // callback.
        if (listener != null)
            listener.onBind(this);
        owner = listener;
        return (RTYPE) this;
    }

    /**
     * tunit is zero-based and added to GL_TEXTURE0, so 2 selects GL_TEXTURE2. A zero handle is
     * still bound, which clears that unit's binding, and then logged.
     */
    public void bind(int tunit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + tunit);
        GLES20.glBindTexture(target, textureId);

        if (textureId == 0) {
            DLog.error(TAG, "Cannot bind texture, no GL handle assigned");
        }
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    public int getId() {
        return textureId;
    }

    /**
     * Picks the largest of 8, 4, 2 or 1 that divides the byte length of one row (width times
     * bytesPerPixel) for GL_UNPACK_ALIGNMENT. For a 4-byte format and width 3 a row is 12 bytes:
     * 12 & 7 is 4 and 12 & 3 is 0, so the result is 4. For a 1-byte format and width 5 the row is
     * 5 bytes, which is odd, so the result is 1.
     */
    protected int unpackAlignment(int iFormat, int width) {

        int alignment = width * bytesPerPixel(iFormat);
        if ((alignment & 0x7) == 0)
            alignment = 8;
        else {
            if ((alignment & 0x3) == 0)
                alignment = 4;
            else {
                if ((alignment & 0x1) == 0)
                    alignment = 2;
                else
                    alignment = 1;
            }
        }
        return alignment;
    }

    public Texture setWrapMode(int mode) {
        wrapMode = mode;
        return this;
    }

    /**
     * Maps each listed format code to 2, 4 or 8 bytes per pixel. Any other code counts as 1 byte,
     * and an alignment that divides width also divides the real row length.
     */
    protected int bytesPerPixel(int iFormat) {
        switch (iFormat) {
            case 36238:
                return 4;
            case 6408:
                return 4;
            case 32856:
                return 4;
            case 33327:
                return 4;
            case 6410:
                return 2;
            case 34836:
                return 8;
            case 34842:
                return 8;
            case 33323:
                return 2;
            case 34843:
                return 2;
            case 34837:
                return 4;
        }
        return 1;
    }

    @Override
    public void release() {
        // Deletes the handle only if it is non-zero and then zeroes it, so a second call makes no
        // GL call. The owner is kept.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        released = true;
        textureId = 0;
    }

    @Override
    public boolean hasListener() {
        return owner != null;
    }

    @Override
    public void clearListener() {
        if(owner != null)
            owner.onUnbind(this);
        owner = null;
    }

    /**
     * Clears the binding on whichever unit is active now, which is not the unit bind() selected if
     * another unit was activated since.
     */
    public void unbind() {
        GLES20.glBindTexture(target, 0);
    }

}
