/*
 * create allocates an empty RGBA texture of the given size, generates a framebuffer, attaches the
 * texture as its colour target and leaves the default framebuffer bound. bind and unbind then
 * redirect drawing into it and back. A nonzero framebuffer id marks it as created, and release
 * deletes both objects and zeroes the ids.
 */
package com.beltevik.sdk.common.ext.filter.chain.bitmap;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

/** An offscreen GL framebuffer with a colour texture of a given size. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FrameBuffer {

    public static class FrameSize {
        public int width;
        public int height;
    }

    private int framebufferId;
    private int textureId;

    public boolean isCreated() {
        return framebufferId != 0;
    }

    public void create(FrameSize size) {
        final int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The null data pointer allocates storage without uploading pixels, so the texture holds
        // only what is later rendered into the framebuffer.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.width, size.height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        bind();
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        unbind();
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        framebufferId = 0;
        textureId = 0;
    }
}
