/*
 * Each of the four vertices packs an x, y position in clip space and a u, v texture coordinate.
 * That makes four floats, or 16 bytes, per vertex, which matches the stride TextureRenderer reads.
 * Drawn as a triangle strip, the vertices form two triangles that cover the whole screen.
 */
package com.beltevik.sdk.processor.internal;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A full-screen quad.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class QuadVerticesSource implements VerticesSource {

    private static final float[] QUAD = {
        -1f, -1f, 0f, 0f,
        1f, -1f, 1f, 0f,
        -1f, 1f, 0f, 1f,
        1f, 1f, 1f, 1f};

    private final FloatBuffer vertices = ByteBuffer.allocateDirect(QUAD.length * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    @Override
    public FloatBuffer getVertices() {
        return vertices;
    }

    @Override
    public int getVertexCount() {
        return 4;
    }

    @Override
    public int getDrawMode() {
        return GLES20.GL_TRIANGLE_STRIP;
    }
}
