package com.beltevik.sdk.common.ext.filter.internal.rendering;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.codec.FyuseFrameSet;

import com.beltevik.sdk.common.Overlay;
import com.beltevik.sdk.common.ext.filter.EditFilterCollection;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterList;
import com.beltevik.sdk.common.filter.ImageFilter;
import com.beltevik.sdk.common.internal.OverlayManager;
import com.beltevik.sdk.common.internal.opengl.GlResourceListener;
import com.beltevik.sdk.common.rendering.AutoFitMode;
import com.beltevik.sdk.common.rendering.FyuseRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import java.util.Collection;
import java.util.List;

import proguard.KeepLib;

/**
 * Implementation of {@link FyuseRenderer} which is capable of rendering {@link ImageFilter}s.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FilterRenderer implements FyuseRenderer {

  /**
   * Child renderer built by the factory over the FilterDelegate; most calls here forward to it.
   */
  private FyuseRenderer renderer = null;
  private RendererListener listener;
  /**
   * Starts at 1x1 and is replaced by the size reported through onSurfaceChanged.
   */
  private int width = 1, height = 1;

  // Cached viewport-related data
  private float zoom = 0.0f;
  private boolean mirrored = false;
  private AutoFitMode autoFitMode = AutoFitMode.ZOOM_TO_CROP;
  protected int backgroundColor = Color.BLACK;

  private FilterDelegate filterDelegate;
  /**
   * Stays null until setOverlayManager is called; isReady depends only on this field.
   */
  private OverlayManager overlayRenderer = null;

  // Required as part of the strategy to intercept the view size
  private RenderDelegate.DelegateListener renderDelegateListener = new RenderDelegate.DelegateListener() {
    @Override
    public void onReady() {
      if (listener != null) {
        listener.onReady();
      }
    }

    // The cached size is stored before the overlay manager and listener are told, so both see the
    // same values.
    @Override
    public void onSurfaceChanged(int width, int height) {
      FilterRenderer.this.width = width;
      FilterRenderer.this.height = height;
      if (overlayRenderer != null) {
        overlayRenderer.setSurfaceSize(FilterRenderer.this.width, FilterRenderer.this.height);
      }
      if (listener != null) {
        listener.onSurfaceChanged(width, height);
      }
    }

    @Override
    public void onFrame(long timestamp, float zoom) {
      if (listener != null) {
        listener.onFrame(timestamp, zoom);
      }
    }
  };

  /**
   * An instance of an {@link FilterRenderer} should ONLY be constructed by a {@link FilterRendererFactory}.
   */
  public FilterRenderer(FyuseRenderer renderer, FilterDelegate filterDelegate, @Nullable RendererListener rendererListener) {
    this.renderer = renderer;
    this.listener = rendererListener;
    this.filterDelegate = filterDelegate;
    // This listener is how surface size, ready and frame events reach the outer listener.
    this.filterDelegate.setRendererListener(renderDelegateListener);
    // An empty list is installed so the filter chain always has a list before any setFilterList
    // call.
    this.filterDelegate.setFilterList(new FilterList());
  }

  @Nullable
  @Override
  public RenderDelegate.Vector3 hitTest(PointF point) {
    return renderer.hitTest(point);
  }

  /**
   * Returns a list of the currently bound filter objects.
   */
  public Collection<ImageFilter> getFilters() {
    return filterDelegate.getFilters();
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public void setZoom(float v) {
    renderer.setZoom(v);
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public void setPan(float v, float u) {
    renderer.setPan(v, u);
  }

  @Override
  public void setRotation(float pitch, float yaw, float roll) {
    renderer.setRotation(pitch, yaw, roll);
  }

  @Override
  public void setZoomAnimated(float v, boolean b) {
    // Cached so that setDelegate can apply the same zoom state to a delegate set later.
    zoom = v;
    mirrored = b;
    renderer.setZoomAnimated(v, b);
  }

  @Override
  @KeepLib
  public void setFrame(int index) {
    this.backgroundColor = index;
    filterDelegate.setFrame(index);
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public void setSize(int width, int height) {
    renderer.setSize(width, height);
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public void setTweening(FyuseFrameSet frameSet) {
    renderer.setTweening(frameSet);
  }

  /**
   * Forward to {@link #overlayRenderer}
   */
  @Override
  public void addOverlay(Overlay overlay) {
    if (isReady()) {
      overlayRenderer.addOverlay(overlay);
      requestRender();
    }
  }

  /**
   * Bind an {@link EditFilterCollection} to this renderer.
   * @param collection The collection to use.
   */
  public void setFilterCollection(EditFilterCollection collection) {
    filterDelegate.setFilterCollection(collection);
  }

  /**
   * Set the currently applied filter list.
   */
  public void setFilterList(FilterList filterList) {
    filterDelegate.setFilterList(filterList);
    // Requests a frame so the new list shows without waiting for the next view change.
    requestRender();
  }

  @Override
  public void setOverlayManager(@NonNull OverlayManager overlayManager) {
    this.overlayRenderer = overlayManager;
    if(filterDelegate != null) {
      filterDelegate.setOverlayManager(this.overlayRenderer);
    }
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public void setAutoFitMode(@NonNull AutoFitMode autoFitMode) {
    // Cached for getAutoFitMode and for applying to a delegate set later.
    this.autoFitMode = autoFitMode;
    renderer.setAutoFitMode(autoFitMode);
  }

  @Override
  public void setRendererListener(RendererListener rendererListener) {
    this.listener = rendererListener;
  }

  @Override
  public void setDelegate(@Nullable RenderDelegate delegate) {
    // The cached zoom, fit mode and frame are applied here because FilterDelegate.setDelegate only
    // passes on the view size. A null delegate is handed on without this step.
    if(delegate != null) {
      // Apply the cached viewport state to the new delegate
      delegate.setZoomAnimated(zoom, mirrored);
      delegate.setAutoFitMode(autoFitMode);
      delegate.setFrame(backgroundColor);
    }
    filterDelegate.setDelegate(delegate);
  }

  /**
   * Set the list of {@link ImageFilter}s to be applied.
   * @param filters List of the filters to be applied to the render delegate.
   */
  @Override
  public void setFilters(List<ImageFilter> filters) {
    // A null list is ignored and no frame is requested.
    if (filters != null) {
      filterDelegate.setFilters(filters);
      requestRender();
    }
  }

  @Override
  public void onResume() {
    if (renderer != null) {
      renderer.onResume();
    }
  }

  @Nullable
  @Override
  public GlResourceListener getGlRenderer() {
    return renderer.getGlRenderer();
  }

  /**
   * Forward to {@link #overlayRenderer}
   */
  @Override
  public void removeOverlay(@NonNull Overlay overlay) {
    if (isReady()) {
      overlayRenderer.removeOverlay(overlay);
      requestRender();
    }
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public boolean isFrameVisible(int i) {
    return renderer.isFrameVisible(i);
  }

  @Override
  public void recycle() {
    renderer.recycle();
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public long requestRender() {
    return renderer.requestRender();
  }

  @NonNull
  @Override
  public AutoFitMode getAutoFitMode() {
    return autoFitMode;
  }

  @Override
  public void reset() {
    renderer.reset();
  }

  @Override
  public void clearCache() {
    if (isReady()) {
      overlayRenderer.retireAll();
      requestRender();
    }
  }

  @Override
  public boolean isReady() {
    // Overlay and cache calls do nothing while this is false.
    return overlayRenderer != null;
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public void setRenderEnabled(boolean enabled) {
    renderer.setRenderEnabled(enabled);
  }

  /**
   * Forward to {@link #renderer}
   */
  @Nullable
  @Override
  public View getView() {
    return renderer.getView();
  }

  /**
   * Forward to {@link #renderer}
   */
  @Override
  public void waitForIdle() {
    // An interrupted wait returns normally here; the exception is not rethrown.
    try {
      renderer.waitForIdle();
    } catch (InterruptedException e) {
      // Intercept exception, continue
    }
  }
}
