/*
 * Declares the operations a viewer uses to drive rendering: supplying a frame set, sizing, pan,
 * zoom, rotation and frame selection, overlays and filters, hit testing, and lifecycle calls such
 * as onResume(), reset() and recycle(). Implementations may expose a view to draw into and report
 * readiness, surface size changes and per-frame timing to a RendererListener.
 */
package com.beltevik.sdk.common.rendering;

import android.graphics.PointF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.FyuseFrameSet;

import com.beltevik.sdk.common.Overlay;
import com.beltevik.sdk.common.filter.ImageFilter;
import com.beltevik.sdk.common.internal.OverlayManager;
import com.beltevik.sdk.common.internal.opengl.GlResourceListener;

import java.util.List;

import proguard.KeepLib;
import proguard.KeepName;

/**
 * All render related communication with the viewer is done via this interface.
 */
@KeepName
public interface FyuseRenderer {

    void setAutoFitMode(@NonNull AutoFitMode mode);

    @KeepLib
    void setRenderEnabled(boolean enabled);

    boolean isReady();

    @KeepLib
    void waitForIdle() throws InterruptedException;

    void setFrameSet(FyuseFrameSet frameSet);

    @KeepLib
    void onResume();

    @KeepLib
    long requestRender();

    void setDelegate(RenderDelegate delegate);

    void setSize(int width, int height);

    boolean isFrameVisible(int frame);

    void setPan(float x, float y);

    void setZoom(float zoom);

    /**
     * Variant of setZoom() that lets the caller choose whether the change is animated.
     */
    void setZoomAnimated(float zoom, boolean animate);

    void removeOverlay(Overlay overlay);

    void addOverlay(Overlay arRemoteObject);

    void setRotation(float x, float y, float z);

    void setFrame(int frame);

    /**
     * Maps a screen point to a scene position and may return null.
     */
    @Nullable
    RenderDelegate.Vector3 hitTest(PointF getCoord);

    @KeepLib
    void recycle();

    @Nullable
    GlResourceListener getGlRenderer();

    void setFilters(List<ImageFilter> filterList);

    @NonNull
    AutoFitMode getAutoFitMode();

    @KeepLib
    void reset();

    void setRendererListener(RendererListener rendererListener);

    void clearCache();

    void setOverlayManager(OverlayManager overlayManager);

    /**
     * @return the view the renderer draws into, or null
     */
    @Nullable
    @KeepLib
    View getView();

    /** Receives renderer events. */
    interface RendererListener {
        void onReady();

        void onSurfaceChanged(int width, int height);

        /**
         * The frame is a float, so a position between two whole frames can be reported.
         */
        void onFrame(long millisBetweenFrames, float frame);
    }

}
