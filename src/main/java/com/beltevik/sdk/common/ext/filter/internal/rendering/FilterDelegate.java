/*
 * Wraps a RenderDelegate so each frame is drawn into an offscreen framebuffer, whose color texture
 * a FilterPipeline then draws onto the current surface. setViewport builds the framebuffer and
 * texture and hands the texture id to the pipeline. setDuration then has the child draw into it,
 * runs the pipeline, draws overlays and reports the frame. Most other calls go straight to the
 * current child, which setDelegate can swap while the old one is kept until the next setDuration.
 * startRendering tears down the GL resources and sets the released flag, which reset clears again.
 */
package com.beltevik.sdk.common.ext.filter.internal.rendering;

import android.graphics.PointF;
import android.opengl.GLES20;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.codec.FyuseFrameSet;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.filter.EditFilterCollection;
import com.beltevik.sdk.common.ext.filter.TextureContainer;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterList;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterPipeline;
import com.beltevik.sdk.common.filter.ImageFilter;
import com.beltevik.sdk.common.internal.OverlayManager;
import com.beltevik.sdk.common.internal.opengl.Framebuffer;
import com.beltevik.sdk.common.internal.opengl.GlResource;
import com.beltevik.sdk.common.internal.opengl.GlResourceListener;
import com.beltevik.sdk.common.internal.opengl.Point2D;
import com.beltevik.sdk.common.internal.opengl.Texture2D;
import com.beltevik.sdk.common.rendering.AutoFitMode;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Intercepts and proxies a given {@link RenderDelegate} with the intent of rendering
 * the output into a FBO before applying filters and sending the output to the original
 * surface.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FilterDelegate implements RenderDelegate, GlResourceListener {

  private static final String TAG = "FilterDelegate";
  private DelegateListener listener;
  private RenderDelegate delegate;
  /**
   * Previous child kept after setDelegate; the next setDuration handles it and sets this back to
   * null.
   */
  private RenderDelegate pendingDelegate = null;
  private Framebuffer framebuffer;
  private Texture2D renderTarget;
  private TextureContainer filterPass;
  /**
   * Width and height from setViewport; startRendering zeroes them, so no filter pass is built
   * again until setViewport runs.
   */
  private int[] surfaceSize = new int[]{0, 0};
  /**
   * GL resources reported through onBind and not yet reported through onUnbind; startRendering
   * releases whatever is left here.
   */
  private List<GlResource> passListeners = new ArrayList<>();
  /**
   * Set by startRendering and cleared by reset; while true, startRendering returns at once, and
   * isAnimating reports this value.
   */
  private boolean released = false;
  /**
   * Width and height from setSize, used for the filter pass aspect ratio and size and passed to
   * each new child.
   */
  private int[] viewSize = new int[] {0, 0};
  private FilterPipeline filterChain;
  private float zoom = 1f;
  private OverlayManager lifecycleListener = null;

  /**
   * Construct a new {@link FilterDelegate} using the provided {@link RenderDelegate} as the
   * render target for the chosen filter(s).
   */
  public FilterDelegate(RenderDelegate delegate) {
    this.delegate = delegate;
    this.filterChain = new FilterPipeline();
  }

  @Nullable
  @Override
  public Vector3 hitTest(PointF point) {
    return delegate.hitTest(point);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setZoom(float v) {
    delegate.setZoom(v);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setZoomAnimated(float v, boolean b) {
    delegate.setZoomAnimated(v, b);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFrame(int index) {
    delegate.setFrame(index);
  }

  /**
   * Set the size of the primary surface.
   * @param width surface width
   * @param height surface height
   */
  @Override
  public synchronized void setSize(int width, int height) {
    delegate.setSize(width, height);
    viewSize[0] = width;
    viewSize[1] = height;
  }

  @Override
  public void setDuration(long duration) {
    // Locked so a child swap in setDelegate cannot interleave with the hand-over and the pass
    // creation below.
    synchronized (this) {
      // After a swap, the old child gets startRendering and the new one is reset and given the
      // current surface size before it draws.
      if(pendingDelegate != null) {
        pendingDelegate.startRendering();
        pendingDelegate = null;
        delegate.reset();
        delegate.setViewport(surfaceSize[0], surfaceSize[1]);
      }
      // The pass is built once, only after setViewport and setSize have both given nonzero widths;
      // the aspect ratio is width over height, so a 1080 by 1920 view gives 0.5625.
      if(filterPass == null && surfaceSize[0] != 0 && viewSize[0] != 0) {
        filterPass = new TextureContainer(renderTarget.getId(), surfaceSize[0], surfaceSize[1]);
        filterPass.setAspectRatio(viewSize[0] / (float)viewSize[1]);
      }
    }
    // The child draws into the framebuffer only when binding it does not report it released;
    // unbinding sends drawing back to the surface, which is cleared to transparent black before
    // the pipeline draws the filtered texture.
    if (filterPass != null && !framebuffer.bind().isReleased()) {
      delegate.setDuration(duration);
      framebuffer.unbind();
      GLES20.glClearColor(0, 0, 0, 0);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      // Bounds are read from the current child on every frame before the pipeline runs.
      filterPass.setBounds(getBounds());
      filterPass.setSize(new Point2D(viewSize[0], viewSize[1]));
      filterChain.setFilterPass(filterPass);
      filterChain.render();
      // Overlays are drawn after the pipeline, so they land on top of the filtered image.
      if (lifecycleListener != null) {
        lifecycleListener.renderAll(this);
      }
      if (listener != null) {
        // The reported zoom comes from the child, not from this object.
        listener.onFrame(duration, delegate.getZoom());
      }
    } else {
      DLog.error(TAG, "Cannot perform filter pass (tex set: " + (filterPass != null) + ")");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void setTweening(@Nullable FyuseFrameSet frameSet) {
    delegate.setTweening(frameSet);
  }

  public synchronized void setFilterCollection(EditFilterCollection collection) {
    filterChain.setFilterCollection(collection);
  }

  public synchronized void setFilterList(FilterList filterList) {
    filterChain.setFilterList(filterList);
  }

  @Override
  public void setOverlayManager(@Nullable OverlayManager overlayManager) {
    this.lifecycleListener = overlayManager;
    if(overlayManager != null) {
      overlayManager.setSurfaceSize(surfaceSize[0], surfaceSize[1]);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onUnbind(@NonNull GlResource glResource) {
    passListeners.remove(glResource);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAutoFitMode(AutoFitMode autoFitMode) {
    delegate.setAutoFitMode(autoFitMode);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRendererListener(@Nullable DelegateListener rendererListener) {
    this.listener = rendererListener;
  }

  /**
   * Set the child renderer to receive commands proxied from this delegate.
   */
  public synchronized void setDelegate(RenderDelegate delegate) {
    // The old child is not dropped here; setDuration hands it over on the render path.
    pendingDelegate = this.delegate;
    this.delegate = delegate;
    if (delegate != null) {
      // The new child takes the last size passed to setSize.
      delegate.setSize(viewSize[0], viewSize[1]);
    }
  }

  public synchronized void setFilters(List<ImageFilter> filters) {
    this.filterChain.setFilters(filters);
  }

  /**
   * Proxy {@see RenderDelegate#setTransform(float[])} to inner {@link FilterDelegate#delegate}
   */
  @Override
  public synchronized void setTransform(@NonNull float[] m) {
    delegate.setTransform(m);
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

  @Override
  public void setViewport(int width, int height) {
    surfaceSize[0] = width;
    surfaceSize[1] = height;
    if (lifecycleListener != null) {
      lifecycleListener.setSurfaceSize(surfaceSize[0], surfaceSize[1]);
    }
    if (framebuffer != null) {
      // The previous framebuffer and texture are detached from their listener and released before
      // new ones of the new size replace them.
      framebuffer.clearListener();
      framebuffer.release();
      renderTarget.clearListener();
      renderTarget.release();
    }
    // Registers this object as the framebuffer's GlResourceListener, since getGlRenderer returns
    // this.
    framebuffer = new Framebuffer(width, height).setListener(getGlRenderer());
    renderTarget = framebuffer.attachNewTexture(GLES20.GL_COLOR_ATTACHMENT0);
    // The pipeline's output texture must be set before prepare is called.
    filterChain.setOutputTexture(renderTarget.getId());
    filterChain.prepare();
    // Locked because setDelegate may swap the child on another thread.
    synchronized (this) {
      delegate.setViewport(width, height);
    }
    if (listener != null) {
      listener.onSurfaceChanged(width, height);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBind(@NonNull GlResource glResource) {
    passListeners.add(glResource);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startRendering() {
    // A second call does nothing until reset clears the flag.
    if(released) {
      return;
    }
    if (listener != null) {
      listener.onReady();
    }
    released = true;
    delegate.startRendering();
    if(pendingDelegate != null) {
      pendingDelegate.startRendering();
    }
    if (framebuffer != null) {
      // The framebuffer and texture are taken off the tracked list and released directly, so the
      // loop below does not release them again.
      passListeners.remove(framebuffer);
      passListeners.remove(renderTarget);
      framebuffer.clearListener();
      framebuffer.release();
      renderTarget.clearListener();
      renderTarget.release();
    }
    for(GlResource res : passListeners) {
      res.release();
    }
    passListeners.clear();
    framebuffer = null;
    renderTarget = null;
    // With the width back at zero, setDuration builds no new pass until setViewport runs.
    surfaceSize[0] = 0;
    surfaceSize[1] = 0;
    filterPass = null;
    if (lifecycleListener != null) {
      lifecycleListener.releaseAll(this);
    }
    filterChain.release();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int[] getViewport() {
    return delegate.getViewport();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isReady() {
    return delegate.isReady();
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public float[] getTransform() {
    return delegate.getTransform();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getZoom() {
    return delegate.getZoom();
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public float[] getPosition() {
    return delegate.getPosition();
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public synchronized Orientation getOrientation() {
    return delegate.getOrientation();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() {
    // Clearing the flag lets a later startRendering tear down again; the pipeline is resumed after
    // the child is reset.
    released = false;
    synchronized (this) {
      delegate.reset();
    }
    filterChain.resume();
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public float[] getBounds() {
    return delegate.getBounds();
  }

  public Collection<ImageFilter> getFilters() {
    return filterChain.getFilters();
  }

  /**
   * Return a reference to the {@link Texture2D} which serves as the render target for this
   * {@link FilterDelegate}.
   */
  public Texture2D getRenderTarget() {
    // Null before the first setViewport and after startRendering.
    return renderTarget;
  }
}
