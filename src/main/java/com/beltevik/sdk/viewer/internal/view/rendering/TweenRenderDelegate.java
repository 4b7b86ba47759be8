/*
 * Renders a bundle of frames in one of three ways: a single RGBA image, a single YUV image, or a
 * tween between two YUV images. For a tween, the shader maps source and target through the
 * inverses of the TweenState's from and to matrices and mixes them by its blend factor. reset
 * builds programs and uniforms, then textures, then geometry, because each quad binds an attribute
 * of an already built program. setDuration clears the view, then under the object lock picks the
 * path from the first image's format and the image count, uploads textures only while dirty is
 * set, and draws. super.setDuration and the listener run after the lock is released.
 */
package com.beltevik.sdk.viewer.internal.view.rendering;

import android.graphics.Matrix;
import android.opengl.GLES20;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.codec.FyuseFrameSet;
import app.codec.core.FyuseImage.ColorFormat;

import com.beltevik.sdk.common.R;
import com.beltevik.sdk.common.internal.opengl.FragmentShader;
import com.beltevik.sdk.common.internal.opengl.GLProgram;
import com.beltevik.sdk.common.internal.opengl.Texture2D;
import com.beltevik.sdk.common.internal.opengl.TexturedQuadVBO;
import com.beltevik.sdk.common.internal.opengl.UniformFloat;
import com.beltevik.sdk.common.internal.opengl.UniformFloatVector;
import com.beltevik.sdk.common.internal.opengl.UniformMatrix3x3;
import com.beltevik.sdk.common.internal.opengl.UniformMatrix4x4;
import com.beltevik.sdk.common.internal.opengl.VertexShader;
import com.beltevik.sdk.core.internal.codec.jpeg.BitmapFyuseImage;
import com.beltevik.sdk.viewer.internal.codec.pdq.PDQFyuseImage;
import com.beltevik.sdk.viewer.internal.view.tweening.TweenState;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TweenRenderDelegate extends BaseRenderDelegate<TweenState> {

    private static final String TAG = "TweenRenderDel";

    private Texture2D lumaTexture0;
    private Texture2D chromaTexture0;
    private Texture2D lumaTexture1;
    private Texture2D chromaTexture1;
    private Texture2D rgbaTexture;
    private Texture2D auxTexture;

    private GLProgram tweenProgram;
    private TexturedQuadVBO tweenGeomTex;
    private UniformMatrix4x4 tweenMvpTransform;
    private UniformMatrix4x4 tweenTexTransform;

    private GLProgram notweenProgram;
    private TexturedQuadVBO notweenGeomTex;
    private UniformMatrix4x4 notweenMvpTransform;
    private UniformMatrix4x4 notweenTexTransform;

    private GLProgram rgbaProgram;
    private TexturedQuadVBO rgbaGeomTex;
    private UniformMatrix4x4 rgbaMvpTransform;
    private UniformMatrix4x4 rgbaTexTransform;

    /**
     * Receive the inverses of the from and to matrices on each tween frame, under the shader names
     * intm2Source and intm2Target.
     */
    private UniformMatrix3x3 sourceIntm2;
    private UniformMatrix3x3 targetIntm2;

    // bounding boxes for source and target images
    private UniformFloatVector sourceLimits;
    /**
     * Four values each: min x, min y, max x, max y, as fractions of the surface size.
     */
    private UniformFloatVector targetLimits;

    /**
     * Surface width and height in pixels, sent to the tween shader each tween frame.
     */
    private UniformFloatVector imageSize;
    private UniformFloat blendFactor;

    /**
     * -1 until the first frame is drawn after construction or reset.
     */
    private float lastProgress = -1f;

    /**
     * Reused each frame as the destinations of invert for the from and to matrices.
     */
    private Matrix sourceMatrix = new Matrix();
    private Matrix targetMatrix = new Matrix();
    /**
     * Starts as identity, is filled by applyMatrix on every draw path, and is returned as-is by
     * getBounds.
     */
    private float[] transformMatrix4 = new float[16];{
        android.opengl.Matrix.setIdentityM(transformMatrix4, 0);
    }

    // maps the image corners through the matrix and stores the normalized bounding box in limits
    private void computeNormalizedBounds(Matrix fromMatrix, int w, int h, float[] limits) {
        float[] p1 = new float[] { 0f, 0f };
        float[] p2 = new float[] { w, h };

        fromMatrix.mapPoints(p1);
        fromMatrix.mapPoints(p2);

        p1[0] /= (float) w;
        p1[1] /= (float) h;

        p2[0] /= (float) w;
        p2[1] /= (float) h;

        limits[0] = Math.min(p1[0], p2[0]);
        limits[1] = Math.min(p1[1], p2[1]);
        limits[2] = Math.max(p1[0], p2[0]);
        limits[3] = Math.max(p1[1], p2[1]);
    }

    /**
     * The shader gets the inverse matrices, while the limits are computed from the forward
     * matrices. The same array is filled for the source and then for the target, with each result
     * stored right after it is computed.
     */
    private void updateLimits(TweenState info, int w, int h) {
        info.getFromMatrix().invert(sourceMatrix);
        info.getToMatrix().invert(targetMatrix);
        float[] limits = new float[4];
        computeNormalizedBounds(info.getFromMatrix(), w, h, limits);
        sourceLimits.storeValues(limits);
        computeNormalizedBounds(info.getToMatrix(), w, h, limits);
        targetLimits.storeValues(limits);
    }

    /**
     * Needs at least two images, both PDQFyuseImage, and runs with the lock held by setDuration.
     * Image 1 is fetched only when an upload is due.
     */
    private void drawTween(FyuseFrameSet<TweenState> bundle) {
        TweenState info = bundle.getTweeningInfo();

        PDQFyuseImage srcImage = ((PDQFyuseImage) bundle.getImage(0));

        if (dirty) { // upload only when the textures are out of date
            PDQFyuseImage dstImage = ((PDQFyuseImage) bundle.getImage(1));
            srcImage.uploadYuvPlanes(lumaTexture0, chromaTexture0);
            dstImage.uploadYuvPlanes(lumaTexture1, chromaTexture1);
            dirty = false;
        }

        // Surface size in pixels is used both for the imageSize uniform and as the w and h that
        // updateLimits normalizes by.
        float[] imageWH = new float[] { surfaceSize[0], surfaceSize[1] };
        updateLimits(info, surfaceSize[0], surfaceSize[1]);

        // output projection matrix
        applyMatrix(transformMatrix4);

        // Units 0 to 3 match the sampler names lumPlane0, cbcrPlane0, lumPlane1 and cbcrPlane1 set
        // in createPrograms.
        lumaTexture0.bind(0);
        chromaTexture0.bind(1);
        lumaTexture1.bind(2);
        chromaTexture1.bind(3);

        // All the uniform writes and apply() calls below come after use() so that they reach the
        // tween program.
        tweenProgram.use();
        sourceIntm2.setMatrix(sourceMatrix);
        targetIntm2.setMatrix(targetMatrix);
        imageSize.setValues(imageWH);
        // The blend comes from getBlend, while progress and getZoom use getScale.
        blendFactor.setValue(info.getBlend());

        tweenMvpTransform.setMatrix(transformMatrix4);
        tweenTexTransform.apply();

        // Send the limits that updateLimits stored this frame.
        sourceLimits.apply();
        targetLimits.apply();

        tweenGeomTex.draw();
        tweenProgram.unuse();
    }

    /**
     * Must follow createPrograms. The tween and no-tween quads pass true as the third argument,
     * while the RGBA quad uses the two-argument constructor.
     */
    private void createGeometry() {
        tweenGeomTex = new TexturedQuadVBO(tweenProgram, "inGeomTex", true)
            .setListener(getGlRenderer());
        notweenGeomTex = new TexturedQuadVBO(notweenProgram, "inGeomTex", true)
            .setListener(getGlRenderer());
        rgbaGeomTex = new TexturedQuadVBO(rgbaProgram, "inGeomTex")
            .setListener(getGlRenderer());
    }

    /**
     * All three programs share one vertex shader object. The limits start at the full range (0, 0,
     * 1, 1) until the first tween frame stores real bounds.
     */
    private void createPrograms() {
        VertexShader yuvVertScale = new VertexShader(R.raw.default_delegate_vert)
            .setListener(getGlRenderer());

        FragmentShader yuvFragScale = new FragmentShader(R.raw.yuv420sp_notween_delegate_frag)
            .setListener(getGlRenderer());

        FragmentShader tweenFragment = new FragmentShader(R.raw.yuv420sp_tween_delegate_frag)
            .setListener(getGlRenderer());

        FragmentShader rgbaFragment = new FragmentShader(R.raw.rgb_notween_delegate_frag)
            .setListener(getGlRenderer());

        tweenProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(tweenFragment)
            .build().setListener(getGlRenderer());
        tweenProgram.setTextureUnit(0, "lumPlane0");
        tweenProgram.setTextureUnit(1, "cbcrPlane0");
        tweenProgram.setTextureUnit(2, "lumPlane1");
        tweenProgram.setTextureUnit(3, "cbcrPlane1");

        notweenProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(yuvFragScale)
            .build().setListener(getGlRenderer());
        notweenProgram.setTextureUnit(0, "lumPlane");
        notweenProgram.setTextureUnit(1, "cbcrPlane");

        rgbaProgram = new GLProgram()
            .withShader(yuvVertScale)
            .withShader(rgbaFragment)
            .build();
        rgbaProgram.setTextureUnit(0, "rgbaTexture");

        tweenMvpTransform = new UniformMatrix4x4(tweenProgram, "mvpTransform");
        tweenTexTransform = new UniformMatrix4x4(tweenProgram, "texTransform");

        notweenMvpTransform = new UniformMatrix4x4(notweenProgram, "mvpTransform");
        notweenTexTransform = new UniformMatrix4x4(notweenProgram, "texTransform");

        rgbaMvpTransform = new UniformMatrix4x4(rgbaProgram, "mvpTransform");
        rgbaTexTransform = new UniformMatrix4x4(rgbaProgram, "texTransform");

        sourceIntm2 = new UniformMatrix3x3(tweenProgram, "intm2Source");
        targetIntm2 = new UniformMatrix3x3(tweenProgram, "intm2Target");

        sourceLimits = new UniformFloatVector(4, tweenProgram, "sourceLimits");
        targetLimits = new UniformFloatVector(4, tweenProgram, "targetLimits");

        // reset limits to default
        sourceLimits.storeValues(new float[] { 0, 0, 1, 1 });
        targetLimits.storeValues(new float[] { 0, 0, 1, 1 });

        imageSize = new UniformFloatVector(2, tweenProgram, "imageSize");

        blendFactor = new UniformFloat(tweenProgram, "blendFactor");
    }

    /**
     * auxTexture is created along with the five textures that the draw paths bind.
     */
    private void createTextures() {
        lumaTexture0 = new Texture2D().setListener(getGlRenderer());
        chromaTexture0 = new Texture2D().setListener(getGlRenderer());
        lumaTexture1 = new Texture2D().setListener(getGlRenderer());
        chromaTexture1 = new Texture2D().setListener(getGlRenderer());
        rgbaTexture = new Texture2D().setListener(getGlRenderer());
        auxTexture = new Texture2D().setListener(getGlRenderer());
    }

    /**
     * The clear runs before the lock and on every call. Unlike the other delegates, the draw
     * itself runs inside the synchronized block.
     */
    @Override
    public void setDuration(long ms) {
        GLES20.glViewport(0, 0, viewSize[0], viewSize[1]);
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        boolean drawn = false;
        float progress = -1f;
        synchronized (this) {
            if (imageBundle != null && ms != 0) {
                progress = imageBundle.getTweeningInfo().getScale();
                // An RGBA first image takes the single-image path whatever the count. For example,
                // a bundle of two RGBA images draws only the first, while two YUV images tween.
                if (imageBundle.getImage(0).getFormat() == ColorFormat.RGBA) {
                    drawRgba();
                } else if (imageBundle.countImages() > 1) {
                    drawTween(imageBundle);
                } else {
                    drawYuv();
                }
                drawn = true;
                lastProgress = progress;
            }
        }
        if (drawn) {
            // Only after a draw do the base class and the listener run, and outside the lock.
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
        // Programs come first because createGeometry binds the quads to them, and the textures are
        // in place before any draw.
        lastProgress = -1f;
        createPrograms();
        createTextures();
        createGeometry();
    }

    @Nullable
    @Override
    public float[] getBounds() {
        // Returns the live matrix that the next draw overwrites.
        return transformMatrix4;
    }

    /**
     * Relies on imageBundle being non-null and image 0 being a BitmapFyuseImage. setDuration calls
     * it with the lock held.
     */
    protected void drawRgba() {
        BitmapFyuseImage bitmapImage = (BitmapFyuseImage) imageBundle.getImage(0);
        if (dirty) {
            bitmapImage.drawTo(rgbaTexture);
            dirty = false;
        }
        // output projection matrix
        applyMatrix(transformMatrix4);

        rgbaTexture.bind(0);

        rgbaProgram.use();
        rgbaMvpTransform.setMatrix(transformMatrix4);
        rgbaTexTransform.apply();
        rgbaGeomTex.draw();
        rgbaProgram.unuse();
    }

    /**
     * Uploads only image 0 into the first luma and chroma pair, on units 0 and 1, to match the
     * no-tween program's lumPlane and cbcrPlane samplers.
     */
    protected void drawYuv() {
        PDQFyuseImage image = (PDQFyuseImage) imageBundle.getImage(0);
        if (dirty) {
            image.uploadYuvPlanes(lumaTexture0, chromaTexture0);
            dirty = false;
        }
        // apply extra transformations (scale etc)
        applyMatrix(transformMatrix4);
        lumaTexture0.bind(0);
        chromaTexture0.bind(1);

        notweenProgram.use();
        notweenMvpTransform.setMatrix(transformMatrix4);
        notweenTexTransform.apply();
        notweenGeomTex.draw();
        notweenProgram.unuse();
    }
}
