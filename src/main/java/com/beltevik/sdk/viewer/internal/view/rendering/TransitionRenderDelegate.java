/*
 * Renders a bundle either as a blend of its first two images through a mix shader or, when it
 * holds only one image, as that image alone. There are four programs: a single variant and a mix
 * variant for YUV input, which uses a luma and a chroma texture per image, and the same two for
 * RGBA input, which uses one texture per image. reset builds the programs, then the uniforms that
 * look up those programs, then the textures, and it must run before setDuration. setDuration
 * uploads images under the object lock only while dirty is set and clamps the bundle scale to a
 * blend in [0, 1]. It then draws outside the lock and notifies the listener.
 */
package com.beltevik.sdk.viewer.internal.view.rendering;

import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.codec.core.FyuseImage.ColorFormat;

import com.beltevik.sdk.common.internal.opengl.FragmentShader;
import com.beltevik.sdk.common.internal.opengl.GLProgram;
import com.beltevik.sdk.common.internal.opengl.Texture2D;
import com.beltevik.sdk.common.internal.opengl.TexturedQuadVBO;
import com.beltevik.sdk.common.internal.opengl.UniformFloat;
import com.beltevik.sdk.common.internal.opengl.UniformFloatVector;
import com.beltevik.sdk.common.internal.opengl.UniformMatrix4x4;
import com.beltevik.sdk.common.internal.opengl.VertexShader;
import com.beltevik.sdk.core.internal.codec.jpeg.BitmapFyuseImage;
import com.beltevik.sdk.viewer.R;
import com.beltevik.sdk.viewer.internal.codec.pdq.PDQFyuseImage;
import com.beltevik.sdk.viewer.internal.view.tweening.FloatTweenValue;

/**
 * Render delegate that blends between two frames, using either an RGBA or a
 * YUV mix program, and draws a single frame when only one image is present.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TransitionRenderDelegate extends BaseRenderDelegate<FloatTweenValue> {

    private static final String TAG = "ITransDelgt";
    /**
     * Initial referenceSize. Nothing in this class changes it, so the feather is 128 divided by
     * one surface dimension.
     */
    private static final int DEFAULT_SIZE = 128;

    private GLProgram yuvProgram;
    private GLProgram rgbaProgram;

    private GLProgram yuvMixProgram;
    private GLProgram rgbaMixProgram;

    private TexturedQuadVBO yuvMixGeomTex;
    private TexturedQuadVBO rgbaMixGeomTex;

    private TexturedQuadVBO yuvGeomTex;
    private TexturedQuadVBO rgbaGeomTex;

    private UniformMatrix4x4 yuvMixTexTransform;
    private UniformMatrix4x4 yuvMixMvpTransform;

    private UniformMatrix4x4 rgbaMixTexTransform;
    private UniformMatrix4x4 rgbaMixMvpTransform;

    /**
     * Each mix program's blend uniform receives the clamped blend from setDuration on every
     * two-image frame.
     */
    private UniformFloat yuvMixBlend;
    private UniformFloat rgbaMixBlend;

    /**
     * Feather uniforms are set from computeScale each time a mix program draws.
     */
    private UniformFloat yuvMixFeather;
    private UniformFloat rgbaMixFeather;

    private UniformMatrix4x4 yuvTexTransform;
    private UniformMatrix4x4 yuvMvpTransform;

    private UniformMatrix4x4 rgbaTexTransform;
    private UniformMatrix4x4 rgbaMvpTransform;

    private Texture2D lumaTexture0;
    private Texture2D chromaTexture0;

    private Texture2D lumaTexture1;
    private Texture2D chromaTexture1;

    private Texture2D bitmapTexture0;
    private Texture2D bitmapTexture1;

    /**
     * Two-component vectors that updateMixOrientation sets to (0, 1) or (1, 0), depending on
     * isReady.
     */
    private UniformFloatVector yuvMixOrientation;
    private UniformFloatVector rgbaMixOrientation;

    // reference size in pixels, used to compute the feather relative to the surface size
    private int referenceSize = DEFAULT_SIZE;

    /**
     * -1 until the first frame is drawn after construction or reset.
     */
    private float lastProgress = -1f;
    /**
     * Starts as identity, is filled by applyMatrix before each draw, is used as the mvp matrix,
     * and is returned as-is by getBounds.
     */
    private float[] transformMatrix2 = new float[16]; // matrix used during rendering to display fyuse properly

    {
        Matrix.setIdentityM(transformMatrix2, 0);
    }

    /**
     * Expects setDuration to have already uploaded the bitmap textures and filled
     * transformMatrix2. The first image is always on unit 0, and the mix path adds the second on
     * unit 1. Any images beyond the second are ignored.
     */
    private void drawRgba(final int imageCount, final float progress) {
        bitmapTexture0.bind(0);
        if (imageCount > 1) {
            // Orientation values are stored before the program is used and sent to GL by apply()
            // once the mix program is current.
            updateMixOrientation();

            bitmapTexture1.bind(1);

            rgbaMixProgram.use();

            // Set while rgbaMixProgram is in use, so the value goes to that program's feather
            // uniform.
            rgbaMixFeather.setValue(computeScale());
            rgbaMixOrientation.apply();
            rgbaMixMvpTransform.setMatrix(transformMatrix2);
            rgbaMixTexTransform.apply();

            // progress here is the clamped blend from setDuration, not the raw bundle scale.
            rgbaMixBlend.setValue(progress);

            rgbaMixGeomTex.draw();

            rgbaMixProgram.unuse();
        } else {
            // With a single image the plain RGBA program draws bitmapTexture0 with no blend,
            // feather or orientation.
            rgbaProgram.use();

            rgbaMvpTransform.setMatrix(transformMatrix2);
            rgbaTexTransform.apply();

            rgbaGeomTex.draw();

            rgbaProgram.unuse();
        }
    }

    /**
     * Follows the same path as drawRgba. The first image's luma and chroma go on units 0 and 1 and
     * the second image's on units 2 and 3, matching the sampler names set in createPrograms.
     */
    private void drawYuv(final int imageCount, final float progress) {
        lumaTexture0.bind(0);
        chromaTexture0.bind(1);
        if (imageCount > 1) {
            updateMixOrientation();

            lumaTexture1.bind(2);
            chromaTexture1.bind(3);

            yuvMixProgram.use();

            yuvMixFeather.setValue(computeScale());
            yuvMixOrientation.apply();
            yuvMixMvpTransform.setMatrix(transformMatrix2);
            yuvMixTexTransform.apply();

            yuvMixBlend.setValue(progress);

            yuvMixGeomTex.draw();

            yuvMixProgram.unuse();
        } else {
            yuvProgram.use();

            yuvMvpTransform.setMatrix(transformMatrix2);
            yuvTexTransform.apply();

            yuvGeomTex.draw();

            yuvProgram.unuse();
        }
    }

    /**
     * isReady chooses the divisor: the surface width when true and the height otherwise, the same
     * condition updateMixOrientation uses. For example, with referenceSize 128 on a 1280x720
     * surface, the feather is 0.1 when ready and about 0.178 when not.
     */
    private float computeScale() {
        return isReady()
            ? (float) referenceSize / (float) surfaceSize[0]
            : (float) referenceSize / (float) surfaceSize[1];
    }

    /**
     * All four programs share one vertex shader object. Despite its name, yuvFragScale holds the
     * RGB no-tween fragment shader and is attached to rgbaProgram. Each quad is built right after
     * its program because it binds that program's "inGeomTex" attribute.
     */
    private void createPrograms() {
        VertexShader yuvVertScale = new VertexShader(R.raw.default_delegate_vert)
            .setListener(getGlRenderer());

        FragmentShader rgbaFragScale = new FragmentShader(R.raw.rgba_mix_frag)
            .setListener(getGlRenderer());
        FragmentShader yuvFragScale = new FragmentShader(R.raw.rgb_notween_delegate_frag)
            .setListener(getGlRenderer());

        FragmentShader yuvMixFrag = new FragmentShader(R.raw.yuv420sp_mix_frag)
            .setListener(getGlRenderer());

        FragmentShader yuvFrag = new FragmentShader(R.raw.yuv420sp_notween_delegate_frag)
            .setListener(getGlRenderer());

        rgbaMixProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(rgbaFragScale)
            .build().setListener(getGlRenderer());
        rgbaMixProgram.setTextureUnit(0, "input0");
        rgbaMixProgram.setTextureUnit(1, "input1");

        rgbaMixGeomTex = new TexturedQuadVBO(rgbaMixProgram, "inGeomTex");

        yuvMixProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(yuvMixFrag)
            .build().setListener(getGlRenderer());
        // Units 0 to 3 match the order in which drawYuv binds lumaTexture0, chromaTexture0,
        // lumaTexture1 and chromaTexture1.
        yuvMixProgram.setTextureUnit(0, "input0Luminance");
        yuvMixProgram.setTextureUnit(1, "input0Chrominance");
        yuvMixProgram.setTextureUnit(2, "input1Luminance");
        yuvMixProgram.setTextureUnit(3, "input1Chrominance");

        yuvMixGeomTex = new TexturedQuadVBO(yuvMixProgram, "inGeomTex");

        rgbaProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(yuvFragScale)
            .build().setListener(getGlRenderer());
        rgbaProgram.setTextureUnit(0, "rgbaTexture");

        rgbaGeomTex = new TexturedQuadVBO(rgbaProgram, "inGeomTex");

        yuvProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(yuvFrag)
            .build().setListener(getGlRenderer());
        yuvProgram.setTextureUnit(0, "lumPlane");
        yuvProgram.setTextureUnit(1, "cbcrPlane");

        yuvGeomTex = new TexturedQuadVBO(yuvProgram, "inGeomTex");
    }

    /**
     * All six textures are created whatever the bundle's format: two bitmap textures for RGBA, and
     * a luma and chroma pair for each of the two YUV images.
     */
    private void createTextures() {
        bitmapTexture0 = new Texture2D().setListener(getGlRenderer());
        bitmapTexture1 = new Texture2D().setListener(getGlRenderer());
        lumaTexture0 = new Texture2D().setListener(getGlRenderer());
        chromaTexture0 = new Texture2D().setListener(getGlRenderer());
        lumaTexture1 = new Texture2D().setListener(getGlRenderer());
        chromaTexture1 = new Texture2D().setListener(getGlRenderer());
    }

    /**
     * Must run after createPrograms, since each uniform is looked up in an existing program; reset
     * keeps that order.
     */
    private void createUniforms() {
        yuvMixTexTransform = new UniformMatrix4x4(yuvMixProgram, "texTransform");
        yuvMixMvpTransform = new UniformMatrix4x4(yuvMixProgram, "mvpTransform");
        yuvMixBlend = new UniformFloat(yuvMixProgram, "blend");
        yuvMixFeather = new UniformFloat(yuvMixProgram, "feather");
        yuvMixOrientation = new UniformFloatVector(2, yuvMixProgram, "orientation");

        yuvTexTransform = new UniformMatrix4x4(yuvProgram, "texTransform");
        yuvMvpTransform = new UniformMatrix4x4(yuvProgram, "mvpTransform");

        rgbaMixTexTransform = new UniformMatrix4x4(rgbaMixProgram, "texTransform");
        rgbaMixMvpTransform = new UniformMatrix4x4(rgbaMixProgram, "mvpTransform");
        rgbaMixBlend = new UniformFloat(rgbaMixProgram, "blend");
        rgbaMixFeather = new UniformFloat(rgbaMixProgram, "feather");
        rgbaMixOrientation = new UniformFloatVector(2, rgbaMixProgram, "orientation");

        rgbaTexTransform = new UniformMatrix4x4(rgbaProgram, "texTransform");
        rgbaMvpTransform = new UniformMatrix4x4(rgbaProgram, "mvpTransform");
    }

    /**
     * Both mix programs are updated on each call, even though a frame draws with only one of them.
     */
    private void updateMixOrientation() {
        if (isReady()) {
            rgbaMixOrientation.storeValues(new float[] { 0, 1 });
            yuvMixOrientation.storeValues(new float[] { 0, 1 });
        } else {
            rgbaMixOrientation.storeValues(new float[] { 1, 0 });
            yuvMixOrientation.storeValues(new float[] { 1, 0 });
        }
    }

    @Override
    public void setDuration(long ms) {
        // Shared state is copied into these locals under the lock so that the GL work below can
        // run without holding it.
        int imageCount = 0;
        boolean load = false;
        float progress = -1f;
        float blend = 0f;
        ColorFormat colorFormat = null;
        synchronized (this) {
            if (imageBundle != null) {
                imageCount = imageBundle.countImages();
            }
            // dirty is cleared even when there is no bundle, so a bundle's images are uploaded
            // only on a frame where dirty is set and the bundle is present.
            if (dirty) {
                if (imageBundle != null) {
                    // Image 0's format decides how both images are uploaded, so image 1 is cast to
                    // the same image type as image 0.
                    if (imageBundle.getImage(0).getFormat() == ColorFormat.YUV) {
                        ((PDQFyuseImage) imageBundle.getImage(0))
                            .uploadYuvPlanes(lumaTexture0, chromaTexture0);
                        if (imageCount > 1) {
                            ((PDQFyuseImage) imageBundle.getImage(1))
                                .uploadYuvPlanes(lumaTexture1, chromaTexture1);
                        }
                    } else {
                        ((BitmapFyuseImage) imageBundle.getImage(0)).drawTo(bitmapTexture0);
                        if (imageCount > 1) {
                            ((BitmapFyuseImage) imageBundle.getImage(1)).drawTo(bitmapTexture1);
                        }
                    }
                    progress = imageBundle.getTweeningInfo().getScale();
                }
                dirty = false;
            }
            if (imageBundle != null) {
                colorFormat = imageBundle.getImage(0).getFormat();
                progress = imageBundle.getTweeningInfo().getScale();
            }
            // Drawing needs a bundle, a non-zero surface width and a known format. Unlike the
            // other delegates, an ms of zero does not prevent drawing.
            load = imageBundle != null && surfaceSize[0] != 0 && colorFormat != null;
            // Example of the clamp: a scale of 1.3 gives a blend of 1.0, -0.2 gives 0.0, and 0.4
            // stays 0.4. progress keeps the unclamped value.
            if (load) {
                // blend factor clamped to [0, 1]
                blend = (float) Math.max(0.0, Math.min(1.0, (double) imageBundle
                    .getTweeningInfo().getScale()));
            }
        }

        GLES20.glViewport(0, 0, viewSize[0], viewSize[1]);
        // Clears to the background color with alpha 0, on every call, even when nothing is drawn.
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (load) {
            // Fills transformMatrix2 before either draw path reads it as the mvp matrix.
            applyMatrix(transformMatrix2);
            // load guarantees colorFormat is non-null here. A format other than YUV or RGBA draws
            // nothing, yet the code after the switch still updates lastProgress and notifies the
            // listener.
            switch (colorFormat) {
                case YUV:
                    drawYuv(imageCount, blend);
                    break;
                case RGBA:
                    drawRgba(imageCount, blend);
                    break;
                default:
                    break;
            }
            // The listener and getZoom get the unclamped scale, while the shaders got the clamped
            // blend.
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
        // Rebuilds everything in the required order: programs first, then the uniforms that
        // reference them, then the textures.
        super.reset();
        lastProgress = -1f;
        createPrograms();
        createUniforms();
        createTextures();
    }

    @Nullable
    @Override
    public float[] getBounds() {
        // Returns the live matrix that the next setDuration overwrites.
        return transformMatrix2;
    }

}
