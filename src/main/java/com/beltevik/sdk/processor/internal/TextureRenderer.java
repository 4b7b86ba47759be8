/*
 * Draws one frame per drawFrame call with a fixed shader for external textures. setup must run
 * first on a thread with a current GL context, because it links the program and creates the
 * texture whose id getTextureId returns. Each drawFrame then combines the base and user matrices,
 * applies the flip if set, clears to black and draws the geometry of the vertex source. The matrix
 * setters copy the values in, so callers may reuse their arrays.
 */
package com.beltevik.sdk.processor.internal;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

import java.nio.FloatBuffer;

/**
 * Draws the external (decoder) texture of a {@link SurfaceTexture} with the geometry of a
 * {@link VerticesSource}, moved by the base matrix and the user matrix.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TextureRenderer {

    private static final String TAG = "TextureRenderer";

    /**
     * Positions go through the combined matrix, and texture coordinates go through the
     * SurfaceTexture transform. Only xy of the transformed coordinate is passed on.
     */
    private static final String VERTEX_SHADER =
        "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * An external OES sampler is needed to read a texture fed by a SurfaceTexture.
     */
    private static final String FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private final VerticesSource vertices;
    private final float[] stMatrix = new float[16];
    private final float[] baseMatrix = new float[16];
    private final float[] userMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private boolean flipped;
    private boolean hasTransform;
    private int program;
    /**
     * Stays -1 until setup creates the texture.
     */
    private int textureId = -1;

    public TextureRenderer(VerticesSource vertices) {
        this.vertices = vertices;
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(baseMatrix, 0);
        Matrix.setIdentityM(userMatrix, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Creates the program and the external texture; needs a current EGL context.
     */
    public void setup(int height) {
        program = createProgram();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // getTextureId returns this id from now on.
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Both wrap modes are set to clamp to edge, the only wrap mode the external texture
        // extension allows.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("setup");
    }

    public void setBaseMatrix(float[] matrix) {
        // Copies exactly 16 values, so an array shorter than 16 throws an index exception.
        System.arraycopy(matrix, 0, baseMatrix, 0, 16);
    }

    public void setUserMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, userMatrix, 0, 16);
    }

    /**
     * Turns the output upside down from now on.
     */
    public void setFlipped() {
        flipped = true;
    }

    /**
     * @param refreshTransform reads the texture transform again; otherwise the first one is kept
     */
    public void drawFrame(SurfaceTexture st, boolean refreshTransform) {
        // With refreshTransform false, every frame after the first uses the transform read on the
        // first call.
        if (refreshTransform || !hasTransform) {
            st.getTransformMatrix(stMatrix);
            hasTransform = true;
        }
        // The product is base times user, so each vertex is moved by the user matrix first and
        // then by the base matrix.
        Matrix.multiplyMM(mvpMatrix, 0, baseMatrix, 0, userMatrix, 0);
        if (flipped) {
            // scaleM multiplies on the right, so the flip in y applies to each vertex before the
            // user and base matrices.
            Matrix.scaleM(mvpMatrix, 0, 1f, -1f, 1f);
        }
        // Clearing to opaque black first leaves any area the geometry does not cover black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        FloatBuffer data = vertices.getVertices();
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // The buffer position is the start offset that glVertexAttribPointer reads from, so it is
        // set before each pointer call. Position 0 is x, y and position 2 is u, v.
        data.position(0);
        // The 16-byte stride is four floats per vertex. Only two components are read, and GL fills
        // z with 0 and w with 1 for the vec4 attributes.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, data);
        GLES20.glEnableVertexAttribArray(position);
        data.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, data);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        // The source decides the primitive and the count, so a quad and a larger triangle mesh
        // share this one draw path.
        GLES20.glDrawArrays(vertices.getDrawMode(), 0, vertices.getVertexCount());
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        checkGlError("drawFrame");
    }

    /**
     * Logs a pending error without throwing, so drawing carries on after the error.
     */
    public void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            DLog.error(TAG, op + ": glError " + error);
        }
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
