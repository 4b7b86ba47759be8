/*
 * View that forwards renderer calls to a replaceable RenderDelegate, keeping its own copies of
 * zoom, flip, fit mode, background color and size so setDelegate can bring a new delegate to the
 * same state. Delegate callbacks pass through delegateListener to whichever RendererListener is
 * current. Pan, rotation and reset update a ViewTransform, push its matrix as the delegate's
 * transform and request a render, only once the surface is ready and a delegate exists. Overlay
 * calls are dropped until an OverlayManager is set.
 */
package com.beltevik.sdk.viewer.internal.view.rendering;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.Overlay;
import com.beltevik.sdk.common.filter.ImageFilter;
import com.beltevik.sdk.common.internal.OverlayManager;
import com.beltevik.sdk.common.internal.opengl.GlResourceListener;
import com.beltevik.sdk.common.rendering.AutoFitMode;
import com.beltevik.sdk.common.rendering.FyuseRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;
import com.beltevik.sdk.viewer.internal.view.BaseFyuseView;

import app.codec.FyuseFrameSet;

import java.io.IOException;
import java.util.List;

import proguard.KeepLib;

@SuppressLint("ViewConstructor")
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DirectRenderer extends BaseFyuseView implements FyuseRenderer {

    private static final String TAG = "DirectRender";
    protected int[] viewSize = new int[]{0, 0};

    protected ViewTransform transform = new ViewTransform();
    protected OverlayManager overlayLayer = null;
    protected float frameLimit = 0f;
    /**
     * zoom and flipped mirror the last setZoomAnimated call so setDelegate can replay them.
     */
    protected float zoom = 0f;
    protected boolean flipped = false;
    protected AutoFitMode autoFitMode = AutoFitMode.ZOOM_TO_CROP;
    /**
     * Opaque black in ARGB; replayed into each delegate by setDelegate.
     */
    protected int backgroundColor = 0xFF000000;


    protected RendererListener rendererListener;
    protected RenderDelegate<?> renderDelegate;
    /**
     * One instance reused across delegates; it reads rendererListener at call time, so
     * setRendererListener takes effect without re-registering.
     */
    protected RenderDelegate.DelegateListener delegateListener = new RenderDelegate.DelegateListener() {
        @Override
        public void onReady() {
            if (rendererListener != null) {
                rendererListener.onReady();
            }
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            if (rendererListener != null) {
                rendererListener.onSurfaceChanged(width, height);
            }
        }

        @Override
        public void onFrame(long duration, float frame) {
            if (rendererListener != null) {
                rendererListener.onFrame(duration, frame);
            }
        }
    };

    public DirectRenderer(Context context, AttributeSet attrs,
                          @NonNull RenderDelegate renderDelegate, @Nullable RendererListener listener) {
        super(context, attrs);
        setId(View.NO_ID);
        this.renderDelegate = renderDelegate;
        this.rendererListener = listener;
        this.renderDelegate.setRendererListener(delegateListener);
        setEGLContextClientVersion(2);
        setInitialRenderDelegate(renderDelegate);
    }

    @Nullable
    @Override
    public RenderDelegate.Vector3 hitTest(PointF point) {
        if (renderDelegate != null) {
            return renderDelegate.hitTest(point);
        }
        return null;
    }

    @Override
    public void setZoom(float zoom) {
        if (renderDelegate != null) {
            renderDelegate.setZoom(zoom);
        }
    }

    @Override
    public void setPan(float x, float y) {
        if (!isSurfaceReady() || renderDelegate == null || getView() == null) {
            return;
        }
        // The pan is measured against the view's current width and height in pixels.
        final float[] windowSize = new float[]{getView().getWidth(), getView().getHeight()};
        transform.pan(x, y, windowSize);
        renderDelegate.setTransform(transform.getMatrix());
        requestRender();
    }

    @Override
    public void setRotation(float rotation, float x, float y) {
        if (!isSurfaceReady() || renderDelegate == null || getView() == null) {
            return;
        }
        final float[] windowCenter = new float[]{getView().getWidth(), getView().getHeight()};
        // The first argument is passed as the zoom amount to transform.zoomAt around (x, y); the
        // array holds the view's width and height, not a center point.
        transform.zoomAt(rotation, x, y, windowCenter);
        renderDelegate.setTransform(transform.getMatrix());
        requestRender();
    }

    @Override
    public void setZoomAnimated(float zoom, boolean flipped) {
        this.zoom = zoom;
        this.flipped = flipped;
        if (this.renderDelegate != null) {
            renderDelegate.setZoomAnimated(zoom, flipped);
        }
    }

    @KeepLib
    @Override
    public void setFrame(int background) {
        backgroundColor = background;
        if (renderDelegate != null) {
            renderDelegate.setFrame(background);
        }
    }

    @Override
    public void setSize(int width, int height) {
        viewSize[0] = width;
        viewSize[1] = height;
        // Cached in viewSize so a later delegate from setDelegate receives the same size.
        if (renderDelegate != null) {
            renderDelegate.setSize(width, height);
        }
    }

    @Override
    public synchronized  void setFrameSet(FyuseFrameSet tweening) {
        // The frame set is either handed to the delegate or, when the surface is not ready, closed
        // here, so callers must not use it afterwards.
        if (isSurfaceReady() && renderDelegate != null) {
            renderDelegate.setTweening(tweening);
        } else {
            try {
                if (tweening != null) {
                    tweening.close();
                }
            } catch (IOException e) {
                DLog.exception(TAG, "Cannot close image bundle", e);
            }
        }
    }

    @Override
    public void addOverlay(Overlay overlay) {
        // Silently ignored while no OverlayManager is set.
        if (isReady()) {
            overlayLayer.addOverlay(overlay);
        }

    }

    @Override
    public void setOverlayManager(OverlayManager viewListener) {

        // Stored even when no delegate exists, so setDelegate can attach it later.
        this.overlayLayer = viewListener;
        if (renderDelegate != null) {
            renderDelegate.setListener(viewListener);
        }
    }

    @Override
    public void setAutoFitMode(@NonNull AutoFitMode autoFitMode) {
        this.autoFitMode = autoFitMode;
        if (renderDelegate != null)
            renderDelegate.setAutoFitMode(autoFitMode);
    }


    @Override
    public void setRendererListener(RendererListener listener) {
        this.rendererListener = listener;
    }

    @Override
    public void setFilters(List<ImageFilter> filters) {
        return;
    }

    @Nullable
    @Override
    public GlResourceListener getGlRenderer() {
        return renderDelegate != null ? renderDelegate.getGlRenderer() : null;
    }

    @Override
    public void setDelegate(RenderDelegate renderDelegate) {
        // Only logs when the surface is ready; the swap still goes ahead.
        if (isSurfaceReady()) {
            DLog.error(TAG, "Please disable the renderer before switching the delegate !");
        }
        if (this.renderDelegate != null) {
            // Detaching the old delegate's listener keeps its callbacks from reaching this view's
            // listener.
            this.renderDelegate.setRendererListener(null);
        }
        this.renderDelegate = renderDelegate;
        if (this.renderDelegate != null) {
            // Size is replayed only after a non-zero width has been set; zoom, flip, fit mode and
            // background color are always replayed, so the new delegate matches the old one.
            if (viewSize[0] != 0) {
                renderDelegate.setSize(viewSize[0], viewSize[1]);
            }
            this.renderDelegate.setZoomAnimated(zoom, flipped);
            this.renderDelegate.setAutoFitMode(autoFitMode);
            this.renderDelegate.setFrame(this.backgroundColor);
            this.renderDelegate.setRendererListener(delegateListener);
            if (overlayLayer != null) {
                this.renderDelegate.setListener(overlayLayer);
            }
        }
        // Runs even when the new delegate is null.
        setRenderDelegate(this.renderDelegate);
    }

    @Override
    public void removeOverlay(Overlay overlay) {
        if (isReady()) {
            overlayLayer.removeOverlay(overlay);
            if (isSurfaceReady()) {
                requestRender();
            }
        }

    }


    @Override
    public boolean isFrameVisible(int limit) {
        // Stores the limit, passes it to setFrameLimit and returns true for every input.
        this.frameLimit = limit;
        this.setFrameLimit(limit);
        return true;
    }

    @NonNull
    @Override
    public AutoFitMode getAutoFitMode() {
        return autoFitMode;
    }

    @Override
    public void clearCache() {
        if (isReady()) {
            // Retires all overlays through the manager, and does nothing without one.
            overlayLayer.retireAll();
        }
    }

    @Override
    public boolean isReady() {
        return overlayLayer != null;
    }

    @Nullable
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void recycle() {
        releaseResources();
    }

    @Override
    public void reset() {
        if (!isSurfaceReady() || renderDelegate == null || getView() == null) {
            return;
        }
        // Returns the ViewTransform to its initial state and pushes that matrix, undoing pan and
        // zoom from setPan and setRotation.
        transform.reset();
        renderDelegate.setTransform(transform.getMatrix());
        requestRender();
    }

}
