package com.beltevik.sdk.common.rendering;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.FyuseFrameSet;

import com.beltevik.sdk.common.internal.OverlayManager;
import com.beltevik.sdk.common.internal.opengl.GlResourceListener;
import com.beltevik.sdk.common.internal.scale.FloatProvider;

import proguard.KeepName;

/**
 *
 * This interface is responsible for managing rendering for a {@link FyuseRenderer}.
 *
 */
@KeepName
public interface RenderDelegate<TweeningInfoType extends FloatProvider> {

    public static enum Orientation {PORTRAIT, LANDSCAPE, SQUARE}

    /**
     * Mutable holder with public fields. Whoever keeps a reference to an instance sees any later
     * writes to it.
     */
    public static class Vector3 {
        public Vector3(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float x, y, z;
    }

    void setZoom(float zoom);

    void setZoomAnimated(float zoom, boolean animate);

    void setRendererListener(@Nullable final DelegateListener rendererListener);

    void setListener(@Nullable final OverlayManager overlayManager);

    void setAutoFitMode(AutoFitMode mode);

    boolean isAnimating();

    void startRendering();

    /**
     * Nullable. Callers must check for null before indexing the array.
     */
    @Nullable
    public float[] getBounds();

    /**
     * Nullable. Callers must handle null as well as PORTRAIT, LANDSCAPE and SQUARE.
     */
    @Nullable
    public Orientation getOrientation();

    public void setViewport(int width, int height);

    public int[] getViewport();

    /**
     * Nullable, unlike the matrix that setTransform requires. Check the result before use.
     */
    @Nullable
    public float[] getTransform();

    public void setDuration(long duration);

    /**
     * Nullable. Callers must check for null before indexing the array.
     */
    @Nullable
    public float[] getPosition();

    public float getZoom();

    /**
     * Takes the same width and height parameters as setViewport, but it is a separate call.
     */
    public void setSize(int width, int height);

    public void setFrame(int frame);

    /**
     * Sets the transform used for rendering.
     *
     * @param matrix transform matrix to be used for rendering
     */
    public void setTransform(@NonNull float[] matrix);

    public void reset();

    public boolean isReady();

    /**
     * Performs a hit test against the image rendered in the renderer.
     *
     * @param point screen x,y coordinate to hit
     * @return value of scene at x,y
     */
    @Nullable
    public Vector3 hitTest(PointF point);

    /**
     * If this {@link RenderDelegate} is using an underlying OpenGL renderer then this method should
     * return it.
     *
     * @return	null - if no OpenGL renderer exists, or the instance of the OpenGL renderer
     */
    @Nullable
    public GlResourceListener getGlRenderer();

    /**
     * Sets tweening info used to render the fyuse.
     *
     * @param info tweening info, may be null
     */
    public void setTweening(@Nullable FyuseFrameSet<TweeningInfoType> info);

    /**
     * These callbacks match FyuseRenderer.RendererListener method for method, so a renderer can
     * forward each event directly.
     */
    interface DelegateListener {
        void onReady();

        void onSurfaceChanged(int width, int height);

        void onFrame(long millisBetweenFrames, float frame);
    }

}
