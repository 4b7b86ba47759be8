/*
 * Keeps a column-major 4x4 matrix for a 4x4 matrix uniform and sends it with glUniformMatrix4fv in
 * apply(). Its values can be replaced with a 16-element array or combined in place through
 * android.opengl.Matrix.multiplyMM, either as current times given (multiply) or as given times
 * current (premultiply).
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * An OpenGLES uniform 4x4 matrix
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class UniformMatrix4x4 extends Uniform {

    /**
     * Starts as the identity.
     */
    protected float[] matrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};

    protected boolean transpose = false;

    private static final String TAG = "Uni4x4Mtx";
    private static final String MESSAGE = "Applying 3x3 matrix";

    public UniformMatrix4x4(int keepMtx, GLProgram program, String name, boolean optional) {
        super(program, name, optional);
    }

    public UniformMatrix4x4(GLProgram program, String name) {
        super(program, name);
    }

    @Override
    public void apply() {
        if (location < 0) {
            DLog.error(TAG, "Cannot apply uniform value to " + name
                    + " -> symbol not found");
            return;
        }

        GlUtil.clearError();
        GLES20.glUniformMatrix4fv(location, 1, transpose, matrix, 0);
        GlUtil.checkError(MESSAGE, name, programId);
    }

    public void setTranspose(boolean doTranspose) {
        transpose = doTranspose;
    }

    /**
     * Throws ShaderException before apply() if the array is not 16 long, leaving matrix unchanged.
     */
    public void setMatrix(float[] values) {
        storeValues(values);
        apply();
    }

    public void storeValues(float[] values) {

        if (values.length != 16)
            throw new Shader.ShaderException("Illegal matrix size supplied");

        for (int i = 0; i < values.length; i++)
            matrix[i] = values[i];
    }

    /**
     * The result goes to tmp first because multiplyMM output is undefined when it overlaps an
     * input. With matrix at identity, multiply(T) leaves T.
     */
    public void multiply(float[] mtxD) {
        if (mtxD.length != 16) {
            throw new Shader.ShaderException("Illegal matrix size supplied");
        }
        float[] tmp = new float[16];
        Matrix.multiplyMM(tmp, 0, matrix, 0, mtxD, 0);

        for (int i = 0; i < 16; i++)
            matrix[i] = tmp[i];
    }

    /**
     * Computes mtxD times matrix, so mtxD applies after the current transform; with matrix = A,
     * premultiply(B) leaves B times A.
     */
    public void premultiply(float[] mtxD) {
        if (mtxD.length != 16)
            throw new Shader.ShaderException("Illegal matrix size supplied");

        float[] tmp = new float[16];

        Matrix.multiplyMM(tmp, 0, mtxD, 0, matrix, 0);

        for (int i = 0; i < 16; i++)
            matrix[i] = tmp[i];
    }
}
