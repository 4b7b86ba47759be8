package com.beltevik.sdk.processor.internal;

import androidx.annotation.RestrictTo;

import java.nio.FloatBuffer;

/**
 * Geometry drawn by a {@link TextureRenderer}: interleaved x, y, u, v floats.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface VerticesSource {

    FloatBuffer getVertices();

    int getVertexCount();

    /** A GLES20 primitive, e.g. GL_TRIANGLE_STRIP. */
    int getDrawMode();
}
