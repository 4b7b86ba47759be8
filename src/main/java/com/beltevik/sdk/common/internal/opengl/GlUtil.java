package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

/** Checks for OpenGL errors after GL calls. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class GlUtil {

    /** Drops errors left by earlier calls, so the next check sees only its own. */
    public static void clearError() {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            // drain
        }
    }

    /**
     * Throws a GlException when the last GL call failed; the message is formatted with args.
     */
    public static void checkError(String message, Object... args) {
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GlException(String.format(message, args) + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static void checkGlError(String operation) {
        checkError(operation);
    }
}
