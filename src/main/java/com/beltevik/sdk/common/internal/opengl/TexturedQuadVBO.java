/*
 * Describes a quad spanning clip space -1..1 as four vertices, each an x, y position followed by a
 * u, v texture coordinate, and draws it as a triangle fan through the attribute buffer base class.
 * The flipped variant swaps the y positions so the texture appears upside down.
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class TexturedQuadVBO extends VertexAttributeBuffer {

    /**
     * Counter-clockwise from the bottom left: (-1,-1) with (0,0), (1,-1) with (1,0), (1,1) with
     * (1,1) and (-1,1) with (0,1).
     */
    protected static final float[] VERTICES = {
            -1.0f, -1.0f,  0.0f, 0.0f,
             1.0f, -1.0f,  1.0f, 0.0f,
             1.0f,  1.0f,  1.0f, 1.0f,
            -1.0f,  1.0f,  0.0f, 1.0f
    };

    public TexturedQuadVBO(GLProgram program, String name) {
        super(program, name);
        setFlipped(false);
    }

    public TexturedQuadVBO(GLProgram program, String name, boolean flipped) {
        super(program, name);
        setFlipped(flipped);
    }

    protected final void setFlipped(boolean flipped) {

        if(!flipped)
            setData(VERTICES, 4, false);
        else {
            float[] flippedVerts = new float[16];
            for(int i=0;i<16;i++)
                flippedVerts[i] = VERTICES[i];

            // Indexes 1, 5, 9 and 13 are the y positions of the four vertices. Swapping -1 and 1
            // while keeping the texture coordinates puts v = 0 at the top.
            flippedVerts[1] = 1.0f;
            flippedVerts[5] = 1.0f;
            flippedVerts[9] = -1.0f;
            flippedVerts[13] = -1.0f;

            setData(flippedVerts,4, false);
        }
    }

    @Override
    public TexturedQuadVBO setListener(@Nullable GlResourceListener listener) {
        return (TexturedQuadVBO) super.setListener(listener);
    }

    public void draw() {
        GlUtil.clearError();
        enableAttribute();
        // A fan over four vertices yields two triangles, 0-1-2 and 0-2-3, which cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        unbind();
        GlUtil.checkError("TexturedQuadVBO.draw()");
    }
}
