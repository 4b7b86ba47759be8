package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

/**
 * Implementation of a fragment shader.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FragmentShader extends Shader<FragmentShader> {

    /**
     * Creates a fragment shader from a raw resource containing the requested shader data.
     *
     * @param resourceId the id of the raw resource containing the shader to use.
     * @throws ShaderException if the shader could not be read.
     */
    public FragmentShader(int resourceId) {
        super(resourceId);
        // type is assigned after the Shader constructor and must be set before compile(), which
        // passes it to glCreateShader.
        type = GLES20.GL_FRAGMENT_SHADER;
    }

    /**
     * Creates a fragment shader from a string containing the requested shader data.
     *
     * @param shaderSource the source of the fragment shader
     */
    public FragmentShader(String shaderSource) {
        super(shaderSource);
        type = GLES20.GL_FRAGMENT_SHADER;
    }
}
