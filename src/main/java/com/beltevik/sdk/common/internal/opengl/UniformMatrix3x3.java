/*
 * Keeps a 3x3 matrix in column-major order for a 3x3 matrix uniform and sends it with
 * glUniformMatrix3fv. It can be filled from an android.graphics.Matrix, which is row-major and so
 * is transposed on read, or from a nine-element array taken as is. It is combined with another 3x3
 * by padding both to 4x4 for android.opengl.Matrix.multiplyMM and keeping the top-left 3x3 of the
 * product.
 */
package com.beltevik.sdk.common.internal.opengl;

import android.graphics.Matrix;
import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * An OpenGLES uniform 3x3 matrix, stored internally as a column-first float array
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class UniformMatrix3x3 extends Uniform {

    /**
     * Starts as the identity.
     */
    protected float[] matrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    protected boolean transpose = false;

    private static final String TAG = "Uni3x3Mtx";
    private static final String MESSAGE = "Applying 3x3 matrix";

    public UniformMatrix3x3(int keepMtx, GLProgram program, String name, boolean optional) {
        super(program, name, optional);
    }

    public UniformMatrix3x3(GLProgram program, String name) {
        super(program, name);
    }

    /**
     * Copies each three-entry column into the first three slots of a four-entry column, zeroes the
     * rest and sets the last corner to 1, so src[3..5] go to dst[4..6]. Because the fourth row and
     * column hold only that 1, multiplyMM yields the 3x3 product in the top-left block.
     */
    private void expand3x3To4x4(float[] src, float[] dst) {
        for (int i = 0; i < dst.length; i++)
            dst[i] = 0.0f;

        for (int ix = 0; ix < 3; ix++)
            for (int iy = 0; iy < 3; iy++)
                dst[iy * 4 + ix] = src[iy * 3 + ix];

        dst[15] = 1.0f;
    }

    /**
     * Reverses the padding by reading back the top-left 3x3, so src[4..6] return to dst[3..5].
     */
    private void collapse4x4To3x3(float[] src, float[] dst) {
        for (int ix = 0; ix < 3; ix++)
            for (int iy = 0; iy < 3; iy++)
                dst[iy * 3 + ix] = src[iy * 4 + ix];
    }

    @Override
    public void apply() {
        if (location < 0) {
            DLog.error(TAG, "Cannot apply uniform value to " + name
                    + " -> symbol not found");
            return;
        }

        GlUtil.clearError();
        GLES20.glUniformMatrix3fv(location, 1, transpose, matrix, 0);
        GlUtil.checkError("Applying 3x3 matrix", name, programId);
    }

    public void setMatrix(Matrix value) {
        readMatrix(value);
        apply();
    }

    public void setTranspose(boolean doTranspose) {
        transpose = doTranspose;
    }

    public void setMatrix(float[] values) {
        storeValues(values);
        apply();
    }

    /**
     * getValues returns the nine values row by row, so the element at row r, column c in
     * values[r*3+c] is written to matrix[c*3+r]. For example, values[2] (row 0, column 2, the x
     * translation) lands in matrix[6].
     */
    public void readMatrix(Matrix mat) {
        float[] values = new float[9];
        mat.getValues(values);
        // convert the matrix to ogl column-first
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                matrix[y * 3 + x] = values[x * 3 + y];
    }

    /**
     * Takes the values as already column-major and accepts only length 9.
     */
    public void storeValues(float[] values) {

        if (values.length != 9)
            throw new Shader.ShaderException("Illegal matrix size supplied");

        for (int i = 0; i < values.length; i++)
            matrix[i] = values[i];
    }

    /**
     * Replaces matrix with matrix times mtxD, where mtxD is column-major like matrix. tmp keeps
     * the result apart from the inputs, as multiplyMM requires.
     */
    public void multiply(float[] mtxD) {
        if (mtxD.length != 9) {
            throw new Shader.ShaderException("Illegal matrix size supplied");
        }
        float[] tmp = new float[16];
        float[] m2 = new float[16];
        expand3x3To4x4(mtxD, m2);


        float[] m1 = new float[16];
        expand3x3To4x4(matrix, m1);

        android.opengl.Matrix.multiplyMM(tmp, 0, m1, 0, m2, 0);
        collapse4x4To3x3(tmp, matrix);

    }

    public void setIdentity() {
        for (int i = 0; i < 9; i++)
            matrix[i] = 0.0f;

        for (int i = 0; i < 3; i++)
            matrix[i * 3 + i] = 1.0f;
    }

    /**
     * Replaces matrix with mtxD times matrix, so on column vectors mtxD acts after the current
     * transform.
     */
    public void premultiply(float[] mtxD) {
        if (mtxD.length != 9)
            throw new Shader.ShaderException("Illegal matrix size supplied");

        float[] m1 = new float[16];
        expand3x3To4x4(matrix, m1);


        float[] m2 = new float[16];
        expand3x3To4x4(mtxD, m2);


        float[] tmp = new float[16];

        android.opengl.Matrix.multiplyMM(tmp, 0, m2, 0, m1, 0);
        collapse4x4To3x3(tmp, matrix);
    }
}
