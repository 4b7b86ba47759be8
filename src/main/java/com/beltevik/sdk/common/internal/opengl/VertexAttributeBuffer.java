package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A buffer that holds a list of primitives. After instantiation a vertex attribute has to be loaded into GL memory.
 * This is done by running {@link #setData(float[], int, boolean)} . Before usage the attribute has to be bound using
 * {@link #enableAttribute()}  and {@link #unbind()} after that.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VertexAttributeBuffer extends GlBuffer<VertexAttributeBuffer> {

    protected int bufferUsage = GLES20.GL_STATIC_DRAW;
    protected int attribLocation = 0;

    // Number of primitives that represent one entry: i.e for 2D texture uv coordinates, size is 2
    protected int size = 0;
    protected boolean normalized = false;


    public VertexAttributeBuffer(int glId) {
        super(GLES20.GL_ARRAY_BUFFER, glId);
    }

    public VertexAttributeBuffer(GLProgram program, String attributeName) {
        super(GLES20.GL_ARRAY_BUFFER);
        attribLocation = GLES20.glGetAttribLocation(program.getId(), attributeName);
    }

    public VertexAttributeBuffer setUsage(int usage) {
        bufferUsage = usage;
        return this;
    }

    /**
     * size is the number of components per vertex, 1 to 4 as glVertexAttribPointer allows. Any
     * other value throws before any state changes. The upload uses the current usage hint, so call
     * setUsage first.
     */
    public void setData(float[] buffer, int size, boolean normalized) {
        if(size < 1 || size > 4) {
            throw new GlException("Illegal primitive size supplied");
        }

        this.size = size;
        this.normalized = normalized;
        // GL reads native memory, so the floats go into a direct buffer in native byte order, 4
        // bytes each: 6 floats give 24 bytes.
        FloatBuffer data = ByteBuffer.allocateDirect(buffer.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        ((Buffer) data.put(buffer)).position(0);
        ((Buffer) data).rewind();

        //load the data into GL memory
        this.bind();
        this.setBufferData(data, buffer.length * 4, bufferUsage);
        this.unbind();
    }

    public void setAttribLocation(int attribLocation) {
        this.attribLocation = attribLocation;
    }


    /**
     * Bind and enable attribute.
     */
    public void enableAttribute() {
        this.bind();
        GLES20.glEnableVertexAttribArray(attribLocation);
        // Stride 0 reads tightly packed values from the start of the bound buffer. Before setData,
        // size is still 0.
        GLES20.glVertexAttribPointer(attribLocation, size, GLES20.GL_FLOAT, normalized, 0, 0);
    }

    public int getAttribLocation() {
        return attribLocation;
    }

    public int getSize() {
        return size;
    }
}
