/*
 * Keeps up to four ints for an integer vector uniform and, in apply(), sends the first dimension
 * of them with the matching glUniform call. setValues copies and sends immediately; storeValues
 * only copies, for a later apply().
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * An OpenGLES uniform integer vector of dimension 1 to 4. Values are kept in a 4-element array,
 * of which only the first {@code dimension} entries are passed to the shader
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class UniformIntVector extends Uniform {

    private int[] values = new int[]{0, 0, 0, 0};

    /**
     * Checked against 1..4 only after the base constructor, so a missing non-optional uniform
     * throws first.
     */
    private int dimension = 1;

    private static final String TAG = "UniIV";

    public UniformIntVector(int dim, GLProgram program, String name) {
        super(program, name);
        dimension = dim;
        if (dimension < 1 || dimension > 4)
            throw new Shader.ShaderException("Illegal dimension " + dim
                    + " supplied for integer vec");

    }

    public UniformIntVector(int dim, GLProgram program, String name, boolean optional) {
        super(program, name, optional);
        dimension = dim;
        if (dimension < 1 || dimension > 4)
            throw new Shader.ShaderException("Illegal dimension " + dim
                    + " supplied for integer vec");
    }

    @Override
    public void apply() {
        if (location < 0) {
            DLog.error(TAG, "Cannot apply uniform value to " + name
                    + " -> symbol not found");
            return;
        }

        GlUtil.clearError();

        // The dimension picks the call: with 2, values[0] and values[1] go through glUniform2i and
        // the rest are ignored.
        switch (dimension) {
            case 1:
                GLES20.glUniform1i(location, values[0]);
                break;
            case 2:
                GLES20.glUniform2i(location, values[0], values[1]);
                break;
            case 3:
                GLES20.glUniform3i(location, values[0], values[1], values[2]);
                break;
            case 4:
                GLES20.glUniform4i(location, values[0], values[1], values[2], values[3]);
                break;
            default:
                DLog.error(TAG, "Illegal uniform dimension " + dimension);
                break;
        }

        GlUtil.checkError("Cannot apply uniform vector to " + name + " in program " + programId);
    }

    /**
     * Copies element by element, so a shorter array keeps the later entries. More than four
     * elements throw ArrayIndexOutOfBoundsException after the first four are copied, before
     * apply() runs.
     */
    public void setValues(int[] values) {
        for (int i = 0; i < values.length; i++)
            this.values[i] = values[i];
        apply();
    }

    /**
     * Follows the same copy rules as setValues but does not send anything to GL.
     */
    public void storeValues(int[] values) {
        for (int i = 0; i < values.length; i++)
            this.values[i] = values[i];
    }
}
