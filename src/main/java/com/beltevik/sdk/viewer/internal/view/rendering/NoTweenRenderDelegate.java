/*
 * Draws one frame of an image bundle using one of two shader programs, chosen by the first image's
 * color format. YUV images go through a program that samples separate luma and chroma textures,
 * and any other format goes through a program that samples a single RGBA texture. reset must run
 * before the first setDuration, because it builds the programs, uniforms, quads and textures that
 * setDuration uses. setDuration reads the shared bundle and the dirty flag under the object lock
 * and uploads texture data only while dirty is set. It then draws outside the lock and reports the
 * bundle's scale, which getZoom keeps returning until the next draw.
 */
package com.beltevik.sdk.viewer.internal.view.rendering;

import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.codec.core.FyuseImage.ColorFormat;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.R;
import com.beltevik.sdk.common.internal.opengl.FragmentShader;
import com.beltevik.sdk.common.internal.opengl.GLProgram;
import com.beltevik.sdk.common.internal.opengl.Shader;
import com.beltevik.sdk.common.internal.opengl.Texture2D;
import com.beltevik.sdk.common.internal.opengl.TexturedQuadVBO;
import com.beltevik.sdk.common.internal.opengl.UniformMatrix4x4;
import com.beltevik.sdk.common.internal.opengl.VertexShader;
import com.beltevik.sdk.core.internal.codec.jpeg.BitmapFyuseImage;
import com.beltevik.sdk.viewer.internal.codec.pdq.PDQFyuseImage;
import com.beltevik.sdk.viewer.internal.view.tweening.FloatTweenValue;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NoTweenRenderDelegate extends BaseRenderDelegate<FloatTweenValue> {

    private static final String TAG = "NoTweenRenderDel";

    private GLProgram yuvProgram;
    private GLProgram rgbaProgram;

    private TexturedQuadVBO yuvGeomTex;
    private TexturedQuadVBO rgbaGeomTex;

    private UniformMatrix4x4 yuvTexTransform;
    private UniformMatrix4x4 yuvMvpTransform;

    private UniformMatrix4x4 rgbaMvpTransform;
    private UniformMatrix4x4 rgbaTexTransform;

    private Texture2D rgbaTexture;
    private Texture2D lumaTexture;
    private Texture2D chromaTexture;

    /**
     * -1 means no frame has been drawn since construction or the last reset, and getZoom returns
     * it until the first successful draw.
     */
    private float lastProgress = -1f;
    /**
     * Starts as identity, is rewritten by applyMatrix on every drawn frame, and getBounds hands
     * out this same array.
     */
    private float[] transformMatrix3 = new float[16]; // matrix used during rendering to display fyuse properly
    /**
     * Passed as the third argument of both TexturedQuadVBO constructors in reset; the no-argument
     * constructor sets it to true.
     */
    private boolean flipTexture;

    {
        Matrix.setIdentityM(transformMatrix3, 0);
    }

    public NoTweenRenderDelegate() {
        this(true);
    }

    public NoTweenRenderDelegate(boolean flip) {
        this.flipTexture = flip;
    }

    /**
     * Both programs share one vertex shader object and differ only in their fragment shader.
     * Sampler names are tied to texture units here, so setDuration must bind textures to the same
     * units. A ShaderException propagates to reset, which logs it.
     */
    private void createPrograms() throws Shader.ShaderException {
        VertexShader yuvVertScale = new VertexShader(R.raw.default_delegate_vert)
            .setListener(getGlRenderer());

        FragmentShader rbgaFragScale = new FragmentShader(R.raw.rgb_notween_delegate_frag)
            .setListener(getGlRenderer());
        FragmentShader yuvFragScale = new FragmentShader(R.raw.yuv420sp_notween_delegate_frag)
            .setListener(getGlRenderer());

        rgbaProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(rbgaFragScale)
            .build()
            .setListener(getGlRenderer());

        // The RGBA program reads its only texture from unit 0, which is where setDuration binds
        // rgbaTexture.
        rgbaProgram.setTextureUnit(0, "rgbaTexture");

        rgbaMvpTransform = new UniformMatrix4x4(rgbaProgram, "mvpTransform");
        rgbaTexTransform = new UniformMatrix4x4(rgbaProgram, "texTransform");

        yuvProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(yuvFragScale)
            .build()
            .setListener(getGlRenderer());

        // Luma must be on unit 0 and chroma on unit 1, which is the order setDuration binds
        // lumaTexture and chromaTexture.
        yuvProgram.setTextureUnit(0, "lumPlane");
        yuvProgram.setTextureUnit(1, "cbcrPlane");

        yuvMvpTransform = new UniformMatrix4x4(yuvProgram, "mvpTransform");
        yuvTexTransform = new UniformMatrix4x4(yuvProgram, "texTransform");
    }

    @Override
    public void setDuration(long ms) {
        // These locals carry what the locked section decided out to the GL calls that run without
        // the lock. They stay null and load stays false when there is nothing to draw.
        GLProgram renderingProgram = null;
        UniformMatrix4x4 textureTransform = null;
        UniformMatrix4x4 mvpTransform = null;
        TexturedQuadVBO geomTex = null;
        float progress = -1f;
        boolean load = false;
        synchronized (this) {
            // A null bundle, an empty bundle or ms of zero skips drawing, but the viewport is
            // still cleared to the background below.
            if (imageBundle != null && ms != 0 && imageBundle.countImages() > 0) {
                if (imageBundle.getImage(0).getFormat() == ColorFormat.YUV) {
                    // we use YUV_420_SP texture formats
                    renderingProgram = yuvProgram;
                    geomTex = yuvGeomTex;
                    // dirty is cleared only after a successful upload. A null image therefore logs
                    // an error and leaves dirty set, so the upload is retried on the next frame
                    // while the textures keep what they last held.
                    if (dirty) {
                        // The cast assumes every YUV image in the bundle is a PDQFyuseImage.
                        PDQFyuseImage image = (PDQFyuseImage) imageBundle.getImage(0);
                        if (image != null) {
                            image.uploadYuvPlanes(lumaTexture, chromaTexture);
                            dirty = false;
                        } else {
                            DLog.error(TAG,
                                "Illegal image " + imageBundle.getImage(0) + " found in bundle");
                        }
                    }
                    lumaTexture.bind(0);
                    chromaTexture.bind(1);

                    mvpTransform = yuvMvpTransform;
                    textureTransform = yuvTexTransform;
                } else {
                    renderingProgram = rgbaProgram;
                    geomTex = rgbaGeomTex;
                    // The RGBA texture is refilled from the bitmap image only while dirty is set;
                    // later frames reuse the uploaded texture.
                    if (dirty) {
                        ((BitmapFyuseImage) imageBundle.getImage(0)).drawTo(rgbaTexture);
                        dirty = false;
                    }
                    rgbaTexture.bind(0);
                    mvpTransform = rgbaMvpTransform;
                    textureTransform = rgbaTexTransform;
                }
                // The orientation values are only stored here; textureTransform.apply() sends them
                // to GL after the program is in use.
                textureTransform.storeValues(orientationMatrix);
                // This scale becomes the value given to the listener and the value returned by
                // getZoom.
                progress = imageBundle.getTweeningInfo().getScale();
                load = true;
            }
        }

        // The viewport and the opaque clear run on every call, so a frame with nothing to draw
        // still shows the background color.
        GLES20.glViewport(0, 0, viewSize[0], viewSize[1]);
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (load) {
            // The program must be in use before the mvp matrix and the stored texture transform
            // are sent to it.
            renderingProgram.use();

            applyMatrix(transformMatrix3); // apply extra transformations e.g. scale translate etc.

            mvpTransform.setMatrix(transformMatrix3);
            textureTransform.apply();

            geomTex.draw();
            renderingProgram.unuse();
            // lastProgress and the base class's setDuration are updated only when a frame was
            // actually drawn.
            lastProgress = progress;
            super.setDuration(ms);
            if (listener != null) {
                listener.onFrame(ms, progress);
            }
        }
    }

    @Override
    public float getZoom() {
        return lastProgress;
    }

    @Override
    public void reset() {
        super.reset();
        try {
            // If createPrograms throws, the quads and textures after it are not created and the
            // failure is only logged. The quads are built after the programs because each one
            // binds the "inGeomTex" attribute of a program.
            lastProgress = -1f;
            createPrograms();
            rgbaGeomTex = new TexturedQuadVBO(rgbaProgram, "inGeomTex", flipTexture)
                .setListener(getGlRenderer());
            yuvGeomTex = new TexturedQuadVBO(yuvProgram, "inGeomTex", flipTexture)
                .setListener(getGlRenderer());
            rgbaTexture = new Texture2D().setListener(getGlRenderer());
            lumaTexture = new Texture2D().setListener(getGlRenderer());
            chromaTexture = new Texture2D().setListener(getGlRenderer());
        } catch (Exception e) {
            DLog.error(TAG, "Cannot initialize render delegate", e);
        }
    }

    @Override
    @Nullable
    public float[] getBounds() {
        // Returns the live matrix that the next setDuration overwrites, not a snapshot.
        return transformMatrix3;
    }
}
