/*
 * Adds a 2D size and upload paths to Texture: storage can be allocated empty, filled from a Bitmap
 * or filled from a raw ByteBuffer, and width and height remember the last size given. Each upload
 * binds the texture to unit 0, applies the stored filter and wrap settings and then sends the
 * pixels, so uploading replaces whatever was bound on unit 0.
 */
package com.beltevik.sdk.common.internal.opengl;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;

import androidx.annotation.RestrictTo;

import java.nio.ByteBuffer;

/**
 * Internal class representing an OpenGLES 2D texture
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Texture2D extends Texture<Texture2D> {

    /**
     * Holds the last size allocated, uploaded or hinted; nothing checks it against the GL storage.
     */
    protected int width = 0;
    protected int height = 0;

    public Texture2D() {
        super(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Adopts an existing handle whose size stays 0 x 0 until setSize is called.
     */
    public Texture2D(int textureId) {
        super(GLES20.GL_TEXTURE_2D, textureId);
    }

    /**
     * Creates the texture with empty RGBA storage of w x h; this needs a current GL context.
     */
    public Texture2D(int w, int h) {
        super(GLES20.GL_TEXTURE_2D);
        bind(0);
        applyParameters();
        allocate(w, h, GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
        unbind();
    }

    public Texture2D(int textureId, int w, int h) {
        super(GLES20.GL_TEXTURE_2D, textureId);
        width = w;
        height = h;
    }

    /**
     * Reserves storage with no pixel data. It acts on whatever 2D texture is bound on the active
     * unit, so call it between bind and unbind, as the (w, h) constructor does.
     */
    public void allocate(int w, int h, int iFormat, int format, int type) {
        width = w;
        height = h;
        internalFormat = iFormat;
        pixelFormat = format;
        pixelType = type;

        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, iFormat, w, h, 0, format, type, null);
    }

    /**
     * The recorded formats are always set to RGBA and unsigned byte, while GLUtils.texImage2D
     * derives the actual format from the bitmap. Unlike the raw upload, this leaves the texture
     * bound to unit 0.
     */
    public void uploadBitmap(Bitmap bitmap) {
        GlUtil.clearError();
        bind(0);
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        applyParameters();

        internalFormat = GLES20.GL_RGBA;
        pixelFormat = GLES20.GL_RGBA;
        pixelType = GLES20.GL_UNSIGNED_BYTE;
        GLUtils.texImage2D(target, 0, bitmap, 0);

        GlUtil.checkError("Texture2D.uploadBitmap()");

    }

    public void uploadRawData(ByteBuffer data, int width, int height) {
        uploadRawDataWithFormat(data, width, height, GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
    }

    /**
     * data must hold at least width x height pixels in the given format, counted from its start.
     */
    public void uploadRawDataWithFormat(ByteBuffer data, int width, int height, int iFormat, int format, int type) {
        GlUtil.clearError();
        bind(0);

        this.width = width;
        this.height = height;

        internalFormat = iFormat;
        pixelFormat = format;
        pixelType = type;
        // GL reads from the buffer's position, so rewinding makes the upload start at byte 0 even
        // if the buffer was just filled.
        data.rewind();
        applyParameters();

        // Set on every upload because unpack alignment is global GL state that earlier uploads may
        // have changed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, unpackAlignment(iFormat, width));
        GLES20.glTexImage2D(target, 0, iFormat, width, height, 0, format, type, data);

        GlUtil.checkError("Texture2D.uploadRawData()");

        unbind();
    }

    // a size hint
    public void setSize(int w, int h) {
        // Changes only the recorded size; no GL storage is reallocated.
        width = w;
        height = h;
    }

    public int getHeight() {
        return height;
    }

    /**
     * android.util.Size exists only from API level 21.
     */
    @TargetApi(21)
    public Size getSize() {
        return new Size(width, height);
    }

    public int getWidth() {
        return width;
    }

    /**
     * Acts on the texture bound on the active unit; both wrap directions use the same mode.
     */
    protected void applyParameters() {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
    }

}
