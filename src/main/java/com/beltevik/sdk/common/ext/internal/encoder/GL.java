/*
 * Sets up once and then draws every frame. setMainContext must come before initWithSurface,
 * because the EGL context shares the main context. initWithSurface makes the surface current and
 * builds the shader programs, plus the watermark texture if a bitmap is given. drawTexture reuses
 * that state for each frame and hands the frame to the encoder with its timestamp. release deletes
 * the GL objects and then the EGL state.
 */
package com.beltevik.sdk.common.ext.internal.encoder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.opengl.EglCore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws frames (GL textures) onto an encoder's input surface: a full-screen quad, optionally
 * flipped vertically, then the watermark blended over it, stamped with the frame's time. Its EGL
 * context shares the camera's (main) context, so the camera's textures can be drawn.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class GL {
    private static final String VERTEX = "attribute vec4 position;\nattribute vec2 uv;\nvarying vec2 tc;\n"
            + "void main() { gl_Position = position; tc = uv; }\n";
    private static final String FRAGMENT_2D = "precision mediump float;\nvarying vec2 tc;\nuniform sampler2D tex;\n"
            + "uniform float alpha;\nvoid main() { vec4 c = texture2D(tex, tc); gl_FragColor = vec4(c.rgb, c.a * alpha); }\n";
    private static final String FRAGMENT_OES = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
            + "varying vec2 tc;\nuniform samplerExternalOES tex;\nuniform float alpha;\n"
            + "void main() { vec4 c = texture2D(tex, tc); gl_FragColor = vec4(c.rgb, c.a * alpha); }\n";

    /**
     * Picks both the sampler type in the frame shader and the texture target bound in drawTexture,
     * so it must match the kind of texture the camera's ids name.
     */
    private final boolean cameraOES;
    private final EglCore<Surface> egl;
    private EGLContext mainContext;
    private boolean vertFlip;
    private int frameProgram;
    private int watermarkProgram;
    /**
     * Zero means no watermark; drawTexture and release both test for it.
     */
    private int watermarkTexture;
    private float watermarkAlpha;

    GL(boolean cameraOES, int glVersion) {
        this.cameraOES = cameraOES;
        this.egl = new EglCore<>(glVersion);
    }

    void setVertFlip() {
        vertFlip = true;
    }

    void setMainContext(EGLContext context) {
        mainContext = context;
    }

    /** Whether the main context is known, which initWithSurface needs. */
    boolean isInitialized() {
        return mainContext != null;
    }

    void initWithSurface(Surface surface, int width, int height, @Nullable Bitmap watermark, float alpha) {
        egl.setSharedContext(mainContext).setSurface(surface).setRecordable(true).setSize(width, height)
                .initialize().makeCurrent();
        // The programs and the texture below belong to whichever context is current, which is why
        // makeCurrent runs first.
        frameProgram = program(cameraOES ? FRAGMENT_OES : FRAGMENT_2D);
        if (watermark != null) {
            watermarkProgram = program(FRAGMENT_2D);
            final int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            watermarkTexture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, watermarkTexture);
            // Without mipmaps, the default minifying filter would leave the texture incomplete, so
            // LINEAR is set explicitly.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Uploads the bitmap at level 0 with its top row at t = 0, which is why the watermark
            // is later drawn with flip set.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, watermark, 0);
            watermarkAlpha = alpha;
        }
        GLES20.glViewport(0, 0, width, height);
    }

    void drawTexture(int textureId, long presentationTimeUs) {
        egl.makeCurrent();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The frame is drawn opaque (alpha 1) with no blending, so it replaces everything the
        // clear left.
        draw(frameProgram, cameraOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId, 1f, vertFlip);
        if (watermarkTexture != 0) {
            // Blending is on only for the watermark: a fully opaque watermark pixel with alpha 0.5
            // ends up half watermark and half frame.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            draw(watermarkProgram, GLES20.GL_TEXTURE_2D, watermarkTexture, watermarkAlpha, true);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // The EGL presentation time is in nanoseconds: 33,333 µs becomes 33,333,000 ns.
        egl.setPresentationTime(presentationTimeUs * 1000);
        egl.swapBuffers();
    }

    void release() {
        if (watermarkTexture != 0) GLES20.glDeleteTextures(1, new int[]{watermarkTexture}, 0);
        watermarkTexture = 0;
        GLES20.glDeleteProgram(frameProgram);
        GLES20.glDeleteProgram(watermarkProgram);
        frameProgram = 0;
        watermarkProgram = 0;
        // The GL objects above are deleted before the EGL context they live in is released.
        egl.release();
    }

    private static void draw(int program, int target, int texture, float alpha, boolean flip) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "alpha"), alpha);
        // Unflipped, v = 1 is at the top of the screen, matching GL's bottom-left texture origin;
        // flip swaps top and bottom.
        final float top = flip ? 0f : 1f, bottom = flip ? 1f : 0f;
        // Four vertices of x, y, u, v in triangle-strip order: bottom-left, bottom-right,
        // top-left, top-right.
        final FloatBuffer quad = floats(-1, -1, 0, bottom, 1, -1, 1, bottom, -1, 1, 0, top, 1, 1, 1, top);
        final int position = GLES20.glGetAttribLocation(program, "position");
        final int uv = GLES20.glGetAttribLocation(program, "uv");
        GLES20.glEnableVertexAttribArray(position);
        // The stride of 16 bytes covers the four floats of one vertex; the pointer reads from the
        // buffer's current position.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad.position(0));
        GLES20.glEnableVertexAttribArray(uv);
        // position(2) moves the start to the first vertex's u, so the uv attribute reads the
        // texture coordinates.
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, quad.position(2));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(uv);
    }

    private static FloatBuffer floats(float... values) {
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after put so that readers start at the first float.
        buffer.put(values).position(0);
        return buffer;
    }

    private static int program(String fragmentSource) {
        final int program = GLES20.glCreateProgram();
        final int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX);
        final int fragment = shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Once the program is linked, the shaders are only marked for deletion and are freed
        // together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int shader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
