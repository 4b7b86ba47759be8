package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

/**
 * A special GL buffer implementation for GLES20.GL_ELEMENT_ARRAY_BUFFER
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class IndexBuffer extends GlBuffer<IndexBuffer> {

    /**
     * Creates a new index buffer handler. The buffer is created and
     * the controlled buffer handle revolves around GLES20.GL_ELEMENT_ARRAY_BUFFER
     * @throws GlException if the buffer cannot be allocated
     */
    public IndexBuffer() {
        // Generates the buffer at once, so a GL context must be current; otherwise GlException is
        // thrown.
        super(GLES20.GL_ELEMENT_ARRAY_BUFFER);
    }

    /**
     * Creates a index buffer handler with a pre-allocated buffer id. Buffer id must revolve around
     * proper GLES20.GL_ELEMENT_ARRAY_BUFFER index buffers
     * @param id handle the identifier of buffer
     */
    public IndexBuffer(int id) {
        // The id is owned afterwards, because release() deletes it.
        super(GLES20.GL_ELEMENT_ARRAY_BUFFER, id);
    }
}
