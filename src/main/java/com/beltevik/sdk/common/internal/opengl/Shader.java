package com.beltevik.sdk.common.internal.opengl;

import android.content.res.Resources;
import android.opengl.GLES20;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base for concrete shader types; subclasses must set type before compile() is called.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Shader<RTYPE> implements GlResource<RTYPE> {

    private final static String TAG = "Shader";

    /**
     * Shader id
     */
    protected int id;
    /**
     * Compilation state
     */
    protected boolean compiled;
    /**
     * Release state
     */
    protected boolean released;
    /**
     * State listener to receive bind and unbind callbacks
     */
    protected GlResourceListener listener;
    /**
     * Shader type
     */
    protected int type;
    /**
     * Shader content
     */
    protected String source;

    /**
     * Exception thrown on shader errors.
     */
    public static class ShaderException extends GlException {

        public ShaderException(String message) {
            super(message);
        }
    }

    /**
     *  Initializes the shader's state.
     */
    {
        // Runs before either constructor body, so both start from the same state.
        id = 0;
        compiled = false;
        released = false;
        source = null;
        listener = null;
    }

    /**
     * Makes no GL calls; compile() must later run on the thread holding the GL context.
     */
    public Shader(String source) {
        this.source = source;
    }

    public Shader(int resource) throws ShaderException {
        try {
            // Requires the SDK context to be available when the shader is built from a resource.
            Resources resources = FyuseSDK.getContext().getResources();
            try (InputStream inputStream = resources.openRawResource(resource)) {
                byte[] buffer = new byte[inputStream.available()];
                //noinspection ResultOfMethodCallIgnored
                inputStream.read(buffer);
                source = new String(buffer, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            DLog.error(TAG, "Cannot read shader from resource " + resource, e);
            throw new ShaderException("Cannot read shader from resource " + resource);
        }
    }

    @Override
    public RTYPE setListener(@Nullable GlResourceListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onBind(this);
        }
        return (RTYPE)this;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    /**
     * Creates the OpenGl shader handle if needed and compiles the shader source.
     * Does nothing if the shader is already compiled.
     */
    public void compile() throws ShaderException {
        // Makes compile() idempotent: a compiled shader is neither recompiled nor re-sourced.
        if (isCompiled()) {
            return;
        }
        // A handle left over from a failed compile is reused instead of creating another one.
        if (id == 0) {
            id = GLES20.glCreateShader(type);
        }
        if (id == 0) {
            throw new ShaderException("Cannot create shader. OpenGL context valid ?");
        }
        // Compiling again after release() makes the object usable again.
        released = false;

        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);

        int[] success = new int[] {0};
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, success, 0);

        // On failure the id stays allocated and compiled stays false, so a later compile() retries
        // on the same handle.
        if (success[0] == 0) {
            logCompileOutput();
            onCompileFailed();
            throw new ShaderException("Cannot compile shader.");
        }
        compiled = true;
    }

    @Override
    public void release() {
        if (id != 0) {
            GLES20.glDeleteShader(id);
        }
        // Resetting to 0 makes the next compile() create a new handle.
        this.id = 0;
        this.compiled = false;
        this.released = true;
        // The listener is dropped without onUnbind; use clearListener() first for the callback.
        this.listener = null;
    }

    @Override
    public boolean hasListener() {
        return listener != null;
    }

    @Override
    public void clearListener() {
        if (listener != null) {
            listener.onUnbind(this);
        }
        listener = null;
    }

    /**
     * Gets the internal shader id of this shader
     *
     * @return the OpenGl shader id, 0 if no shader was created
     */
    public int getId() {
        return id;
    }

    /**
     * Checks whether this shader was already compiled.
     *
     * @return true if compiled, false else
     */
    public boolean isCompiled() {
        return compiled;
    }

    /**
     * Logs the current shader compile output if the log length is > 0
     */
    protected void logCompileOutput() {
        int[] logLength = new int[] {0};
        GLES20.glGetShaderiv(id, GLES20.GL_INFO_LOG_LENGTH, logLength, 0);
        if (logLength[0] > 0) {

            String content = GLES20.glGetShaderInfoLog(id);
            if (content != null) {
                DLog.error(TAG, "Compile output:\n" + content);
            }
        }
    }

    /**
     * Hook called after a failed compilation; does nothing by default.
     */
    protected void onCompileFailed() {

    }
}
