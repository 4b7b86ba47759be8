/*
 * Holds one int for a uniform and sends it with glUniform1i. setValue sends it immediately, while
 * storeValue waits for a later apply().
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * An OpenGLES uniform integer
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class UniformInt extends Uniform {

    private int value;

    private static final String TAG = "UniInt";

    public UniformInt(GLProgram program, String name) {
        super(program, name);
    }

    public UniformInt(GLProgram program, String name, boolean optional) {
        super(program, name, optional);
    }

    @Override
    public void apply() {
        // An optional uniform that is missing from the program lands here and is logged on every
        // call.
        if (location < 0) {
            DLog.error(TAG, "Cannot apply uniform value to " + name
                    + " -> symbol not found");
            return;
        }

        // Clearing first means checkError sees only errors from this glUniform1i call.
        GlUtil.clearError();
        GLES20.glUniform1i(location, value);
        GlUtil.checkError("Cannot apply uniform value to " + name
                + " in program " + programId);
    }

    public void setValue(int value) {
        this.value = value;
        apply();
    }

    public void storeValue(int value) {
        this.value = value;
    }
}
