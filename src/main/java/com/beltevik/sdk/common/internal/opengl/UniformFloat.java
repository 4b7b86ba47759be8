/*
 * Holds a single float for a uniform and sends it with glUniform1f. setValue sends it at once,
 * while storeValue defers sending until apply(), for example until the program is current.
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * An OpenGLES uniform float
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class UniformFloat extends Uniform {

    private float value;

    private static final String TAG = "UniFloat";
    private static final String MESSAGE = "Cannot apply uniform value";

    public UniformFloat(GLProgram program, String name) {
        super(program, name);
    }

    public UniformFloat(GLProgram program, String name, boolean optional) {
        super(program, name, optional);
    }

    @Override
    public void apply() {
        // An optional uniform that is missing from the program ends up here; it is logged on every
        // call instead of throwing.
        if (location < 0) {
            DLog.error(TAG, "Cannot apply uniform value to " + name
                    + " -> symbol not found");
            return;
        }

        // Clearing first means checkError reports only errors from this upload.
        GlUtil.clearError();
        GLES20.glUniform1f(location, value);
        GlUtil.checkError(MESSAGE, name, programId);
    }

    public void setValue(float value) {
        this.value = value;
        apply();
    }

    public void storeValue(float value) {
        this.value = value;
    }
}
