/*
 * Holds the shared state of a render delegate: the current frame bundle, background color,
 * viewport and content sizes, and projection, orientation and transform matrices. setSize,
 * setViewport and setZoomAnimated rebuild the transform through updateTransform from rotation,
 * zoom and auto-fit mode, setTransform replaces the projection, and applyMatrix multiplies the
 * two. Bundles passed to setTweening are owned here and closed when replaced; startRendering
 * closes the current one, releases bound GL resources and sets released, after which bundles are
 * closed on arrival until reset.
 */
package com.beltevik.sdk.viewer.internal.view.rendering;

import android.graphics.PointF;
import android.opengl.Matrix;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.OverlayManager;
import com.beltevik.sdk.common.internal.opengl.GlException;
import com.beltevik.sdk.common.internal.opengl.GlResource;
import com.beltevik.sdk.common.internal.opengl.GlResourceListener;
import com.beltevik.sdk.common.internal.scale.FloatProvider;
import com.beltevik.sdk.common.rendering.AutoFitMode;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import app.codec.FyuseFrameSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import proguard.KeepLib;

/**
 * Basic implementation of a render delegate.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class BaseRenderDelegate<TweeningInfoType extends FloatProvider> implements
        RenderDelegate<TweeningInfoType>, GlResourceListener {

    private static final String TAG = "BaseRenderDelegate";

    /**
     * Set by startRendering and cleared by reset; while set, setTweening closes incoming bundles
     * instead of storing them.
     */
    private boolean released = false;
    protected RenderDelegate.DelegateListener listener;
    protected FyuseFrameSet<TweeningInfoType> imageBundle;
    protected OverlayManager viewListener;

    protected AutoFitMode autoFitMode = AutoFitMode.ZOOM_TO_CROP;
    protected float backgroundRed = 0f;
    protected float backgroundGreen = 0f;
    protected float backgroundBlue = 0f;
    /**
     * Raised when the bundle changes hash, goes to or from null, or on reset; nothing in this
     * class clears it.
     */
    protected boolean dirty = false;
    /**
     * Hash of the stored bundle from computeHash, or 0 when none is held; compared to detect a
     * changed bundle.
     */
    protected int bundleHash = 0;


    protected Orientation orientation = null;
    protected int[] viewSize = new int[]{0, 0};
    protected int[] surfaceSize = new int[]{0, 0};
    protected List<GlResource> glListeners = new ArrayList<>();

    protected float rotation = 0f;
    protected float scale = 1.0f;
    protected boolean reversed = false;


    protected float[] projectionMatrix;
    protected float[] orientationMatrix;
    protected float[] transformMatrix;


    public BaseRenderDelegate() {
        projectionMatrix = new float[16];
        Matrix.setIdentityM(projectionMatrix, 0);
        orientationMatrix = new float[16];
        Matrix.setIdentityM(orientationMatrix, 0);
        transformMatrix = new float[16];
        Matrix.setIdentityM(transformMatrix, 0);
    }


    @Nullable
    @Override
    public Vector3 hitTest(PointF point) {
        // Maps the point through the inverse of getBounds() and returns null when the result falls
        // outside -1 to 1 on x or y; inside, the returned z carries getZoom().
        final float[] currentPosition = getBounds();
        final float[] input = {point.x, point.y, 0.0f, 1.0f};
        final float[] output = new float[4];
        final float[] inversion = new float[16];
        Matrix.invertM(inversion, 0, currentPosition, 0);

        Matrix.multiplyMV(output, 0, inversion, 0, input, 0);

        if (output[0] < -1.0f || output[0] > 1.0f || output[1] < -1.0f || output[1] > 1.0f) {
            return null;
        }
        return new Vector3(output[0], output[1], getZoom());
    }


    @Override
    public void setZoom(float zoom) {
        // Only stores the scale; it takes effect the next time updateTransform runs, from setSize,
        // setViewport or setZoomAnimated.
        this.scale = zoom;
    }

    @CallSuper
    @Override
    public void setZoomAnimated(float zoom, boolean flipped) {
        // The zoom argument is stored as the rotation angle, in degrees about the z axis, that
        // updateTransform applies.
        this.rotation = zoom;
        this.reversed = flipped;
        updateTransform();
    }


    @Override
    @KeepLib
    public void setFrame(int frame) {
        // Unpacks an ARGB int into 0..1 channels and ignores alpha: 0xFF336699 gives red 51/255 =
        // 0.2, green 102/255 = 0.4, blue 153/255 = 0.6.
        backgroundRed = ((frame >> 16) & 0xff) / 255f;
        backgroundGreen = ((frame >> 8) & 0xff) / 255f;
        backgroundBlue = (frame & 0xff) / 255f;
    }

    @CallSuper
    @Override
    public void setSize(int intrinsicWidth, int intrinsicHeight) {
        surfaceSize[0] = intrinsicWidth;
        surfaceSize[1] = intrinsicHeight;
        updateTransform();
    }

    @CallSuper
    @Override
    public void setDuration(long duration) {
        if (viewListener != null) {
            viewListener.renderAll(this);
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void setTweening(@Nullable FyuseFrameSet tweening) {
        synchronized (this) {
            // Every non-null bundle passed in becomes owned here; after release it is closed at
            // once rather than stored.
            if (released && tweening != null) {
                //Directly dispose the bundle
                try {
                    tweening.close();
                } catch (IOException ignored) {
                }
                return;
            }
            // A bundle appearing, disappearing or changing hash marks the content dirty; two nulls
            // in a row, or a new object with the same hash, leave dirty as it was.
            if (imageBundle == null || tweening == null ||
                    tweening.computeHash() != bundleHash) {
                if (imageBundle != null || tweening != null) {
                    dirty = true;
                }
                bundleHash = tweening != null ? tweening.computeHash() : 0;
            }

            try {
                // The previous bundle is closed unless the same object is passed again, so
                // re-setting the current bundle does not close it.
                if (imageBundle != null && imageBundle != tweening) {
                    imageBundle.close();
                }
            } catch (IOException ignored) {
                DLog.error(TAG, "Error closing image bundle");
            }
            imageBundle = tweening;
        }
    }

    @Override
    public void setListener(@Nullable OverlayManager viewListener) {
        this.viewListener = viewListener;
        if (this.viewListener != null) {
            this.viewListener.setSurfaceSize(viewSize[0], viewSize[1]);
        }
    }

    @Override
    public void onUnbind(GlResource resource) {
        glListeners.remove(resource);
    }

    @Override
    public void setAutoFitMode(AutoFitMode autoFitMode) {
        this.autoFitMode = autoFitMode;
    }

    @Override
    public void setRendererListener(@Nullable DelegateListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTransform(@NonNull float[] matrix4x4) {
        // Copies into the existing projection array element by element; the input must hold at
        // most 16 values, and a shorter one leaves later entries as they were.
        for (int index = 0; index < matrix4x4.length; index++) {
            projectionMatrix[index] = matrix4x4[index];
        }
    }

    @Override
    public boolean isAnimating() {
        return released;
    }

    @Nullable
    @Override
    public GlResourceListener getGlRenderer() {
        return this;
    }


    @CallSuper
    @Override
    public void setViewport(int width, int height) {
        viewSize[0] = width;
        viewSize[1] = height;
        // Equal sides override to SQUARE, so 1080x1920 is PORTRAIT, 1920x1080 LANDSCAPE and
        // 1000x1000 SQUARE.
        orientation = width < height ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
        if (width == height) {
            orientation = Orientation.SQUARE;
        }
        updateTransform();
        if (viewListener != null) {
            viewListener.setSurfaceSize(viewSize[0], viewSize[1]);
        }
        if (listener != null) {
            listener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onBind(GlResource glObserver) {
        glListeners.add(glObserver);
    }

    protected void applyMatrix(float[] target) {
        if (target.length < 16) {
            throw new GlException("Supplied matrix too small");
        }
        // Writes projection * transform into target, so for a column vector the transform applies
        // before the projection.
        Matrix.multiplyMM(target, 0, projectionMatrix, 0, transformMatrix, 0);
    }


    @CallSuper
    @Override
    public void startRendering() {
        if (released) {
            return;
        }
        if (listener != null) {
            listener.onReady();
        }
        // Runs under the same lock as setTweening, so a bundle arriving concurrently is either
        // closed here or closed on arrival because released is already true.
        synchronized (this) {
            released = true;
            if (imageBundle != null) {
                try {
                    imageBundle.close();
                    bundleHash = 0;
                } catch (IOException e) {
                    DLog.error(TAG, "Error closing image bundle");
                }
            }
            imageBundle = null;
        }
        // Releases each GL resource registered through onBind, detaches this delegate from the
        // overlay manager, then empties the list.
        for (GlResource glObserver : glListeners) {
            glObserver.release();
        }
        if (viewListener != null) {
            viewListener.releaseAll(this);
        }
        glListeners.clear();
    }

    @Override
    public int[] getViewport() {
        return surfaceSize;
    }

    @Override
    public boolean isReady() {
        return reversed;
    }

    //Read API stuff
    @Nullable
    @Override
    public float[] getTransform() {
        return projectionMatrix;
    }

    @Nullable
    @Override
    public float[] getPosition() {
        final float[] bounds = getBounds();
        final float[] transform = new float[16];

        final float[] helper = new float[16];

        Matrix.setIdentityM(transform, 0);
        // translateM then scaleM compose a pixel-to-clip mapping x' = 2x / width - 1; with width
        // 1080, x = 0, 540 and 1080 map to -1, 0 and 1. The result is getBounds() times this
        // mapping.
        Matrix.translateM(transform, 0, -1.0f, -1.0f, 0.0f);
        Matrix.scaleM(transform, 0, 2.0f / surfaceSize[0], 2.0f / surfaceSize[1], 1.0f);
        Matrix.multiplyMM(helper, 0, bounds, 0, transform, 0);
        return helper;
    }

    @Nullable
    @Override
    public Orientation getOrientation() {
        return orientation;
    }

    @CallSuper
    @Override
    public void reset() {
        released = false;
        dirty = true;
    }

    protected void updateTransform() {
        // Apply rotation to the matrix
        Matrix.setIdentityM(transformMatrix, 0);
        if (rotation != 0) {
            Matrix.rotateM(transformMatrix, 0, rotation, 0, 0, 1);
        }

        if ((surfaceSize[0] <= 0 || viewSize[0] <= 0) || autoFitMode == AutoFitMode.NONE) {
            // A 32-float buffer lets multiplyMM read the scale matrix at offset 0 and write the
            // product at offset 16, since Android's multiplyMM result is undefined when it
            // overlaps an input; the product is then copied back.
            final float[] localMatrix = new float[32];
            Matrix.setIdentityM(localMatrix, 0);
            Matrix.scaleM(localMatrix, 0, scale, scale, scale);
            Matrix.multiplyMM(localMatrix, 16, localMatrix, 0, transformMatrix, 0);
            for (int index = 0; index < 16; index++) {
                transformMatrix[index] = localMatrix[16 + index];
            }
            return;
        }
        final float[] vector = new float[]{surfaceSize[0], surfaceSize[1], 0, 0};
        final float[] output = new float[4];
        // Rotating the surface size gives its on-screen extent, so a 90-degree rotation swaps
        // width and height before the ratios are compared.
        Matrix.multiplyMV(output, 0, transformMatrix, 0, vector, 0);
        final int surfaceWidth = Math.abs(Math.round(output[0]));
        final int surfaceHeight = Math.abs(Math.round(output[1]));
        final float surfaceRatio = surfaceWidth / (float) surfaceHeight;
        final float viewRatio = viewSize[0] / (float) viewSize[1];
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        // If the difference between surface and view is big enough
        // check if the scaling is necessary.
        if (Math.abs(surfaceRatio - viewRatio) / viewRatio > 0.05f) {
            float[] result = new float[16];
            final float widthRatio = surfaceWidth / (float) viewSize[0];
            final float heightRatio = surfaceHeight / (float) viewSize[1];

            final float[] autoFitMatrix = new float[16];
            // Example: surface 1920x1080, view 1080x1920, no rotation gives widthRatio 1.778 and
            // heightRatio 0.5625; ZOOM_TO_CROP takes the else branch with scaleX = 3.16, while
            // other modes take the first branch with scaleY = 0.316.
            if (autoFitMode == AutoFitMode.ZOOM_TO_CROP ? widthRatio < heightRatio : widthRatio > heightRatio) {
                // This is the case if we want to apply scaling to the y axis
                // (the width is the constraint).
                scaleY = heightRatio / widthRatio;
            } else {
                // This is the case if we want to apply scaling to the x axis
                // (the height is the constraint).
                scaleX = widthRatio / heightRatio;
            }
            Matrix.setIdentityM(autoFitMatrix, 0);
            Matrix.scaleM(autoFitMatrix, 0, scale * scaleX, scale * scaleY, scale * 1.0f);
            Matrix.multiplyMM(result, 0, autoFitMatrix, 0, transformMatrix, 0);

            for (int i = 0; i < 16; i++) {
                transformMatrix[i] = result[i];
            }
        } else {
            final float[] result = new float[32];
            Matrix.setIdentityM(result, 0);
            Matrix.scaleM(result, 0, scale, scale, scale);
            Matrix.multiplyMM(result, 16, result, 0, transformMatrix, 0);
            for (int index = 0; index < 16; index++) {
                transformMatrix[index] = result[index + 16];
            }

        }
    }

    /**
     * Updates the orientation matrix for the current orientation.
     */
    protected void updateOrientation() {

        // orientation is null until setViewport runs, so this must follow it; switching on a null
        // enum throws NullPointerException.
        switch (orientation) {
            case PORTRAIT:
                Matrix.setIdentityM(orientationMatrix, 0);
                Matrix.translateM(orientationMatrix, 0, 0.5f, 0.5f, 0.0f);
                Matrix.rotateM(orientationMatrix, 0, -90.0f, 0.0f, 0.0f, 1.0f);
                Matrix.translateM(orientationMatrix, 0, -0.5f, -0.5f, 0.0f);
                break;
            case LANDSCAPE:
            case SQUARE:
                Matrix.setIdentityM(orientationMatrix, 0);
                break;
        }
    }


}
