package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Helper class that builds and binds a vertex buffer containing vertices spanning the whole screen.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class QuadVertexBuffer extends VertexAttributeBuffer {

    /**
     * The default vertex coordinates spanning the whole screen as a triangle fan: left bottom, right bottom, right top, left top
     */
    protected static final float[] QUAD_VERTICES = new float[]{
            -1, -1,
            1, -1,
            1, 1,
            -1, 1
    };

    /**
     * Creates a new quad based vertex attribute buffer
     *
     * @param program program to use for mapping
     * @param attr    the vertex attribute that receives data from this buffer
     * @param flipped the quad is flipped vertically if set to true
     */
    public QuadVertexBuffer(GLProgram program, String attr, boolean flipped) {
        super(program, attr);
        setFlipped(flipped);
    }

    /**
     * Creates a new quad based vertex attribute buffer
     * @param program   program to use for mapping
     * @param attr      the vertex attribute that receives data from this buffer
     */
    public QuadVertexBuffer(GLProgram program, String attr) {
        super(program, attr);
        setFlipped(false);
    }

    /**
     * Sets the vertex buffer coordinates depending on the flip flag
     *
     * @param flipped if true the image is flipped
     */
    protected final void setFlipped(boolean flipped) {

        if (!flipped) {
            // Eight floats used as x,y pairs, giving the four vertices drawn by draw().
            setData(QUAD_VERTICES, 2, false);
        } else {
            // The flipped copy keeps x and swaps y: (-1,1), (1,1), (1,-1), (-1,-1). This mirrors
            // the image vertically while keeping the fan order.
            float[] vertices = new float[8];
            for (int i = 0; i < 8; ++i) {
                vertices[i] = QUAD_VERTICES[i];
            }
            vertices[1] = 1;
            vertices[3] = 1;
            vertices[5] = -1;
            vertices[7] = -1;

            setData(vertices, 2, false);
        }
    }

    @Override
    public QuadVertexBuffer setListener(@NonNull GlResourceListener glResourceListener) {
        return  (QuadVertexBuffer)super.setListener(glResourceListener);
    }

    public void draw() {
        GlUtil.clearError();
        enableAttribute();
        // Four vertices as a triangle fan form two triangles that cover the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        unbind();
        // The check covers every call since clearError, including enableAttribute and unbind.
        GlUtil.checkGlError("QuadVBO.draw()");
    }
}
