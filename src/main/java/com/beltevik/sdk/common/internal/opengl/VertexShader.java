/*
 * Specializes Shader for vertex stages: each constructor passes its argument to the matching
 * Shader constructor, then sets type to GL_VERTEX_SHADER.
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VertexShader extends Shader<VertexShader> {
    public VertexShader(int handle) {
        super(handle);
        this.type = GLES20.GL_VERTEX_SHADER;
    }

    public VertexShader(String source) {
        super(source);
        this.type = GLES20.GL_VERTEX_SHADER;
    }
}
