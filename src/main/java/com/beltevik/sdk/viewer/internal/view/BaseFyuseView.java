package com.beltevik.sdk.viewer.internal.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.rendering.RenderDelegate;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view of a fyuse renderer: a GLSurfaceView that renders on request, whose GL thread hands
 * the surface's life to the render delegate (reset on a new surface, setViewport on its size,
 * setDuration to draw, startRendering to release). requestRender numbers the requests, and
 * waitForIdle waits until the last one has been drawn.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class BaseFyuseView extends FrameLayout implements GLSurfaceView.Renderer {

    private static final long IDLE_WAIT_MS = 100;

    private final GLSurfaceView surfaceView;
    private final Object frameLock = new Object();
    @Nullable private RenderDelegate delegate;
    /** The delegate whose GL resources live on the current surface. */
    @Nullable private RenderDelegate surfaceDelegate;
    private volatile boolean surfaceReady = false;
    private volatile boolean renderEnabled = true;
    private int surfaceWidth;
    private int surfaceHeight;
    private long requested = 0;
    private long drawn = 0;
    private long lastFrameTime = 0;
    private int frameLimitMs = 0;

    public BaseFyuseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new GLSurfaceView(context, attrs);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEGLContextClientVersion(int version) {
        surfaceView.setEGLContextClientVersion(version);
    }

    /** Starts the GL thread with the first delegate; it renders only when asked. */
    protected void setInitialRenderDelegate(RenderDelegate delegate) {
        this.delegate = delegate;
        surfaceView.setRenderer(this);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /** The new delegate takes the surface on the next frame. */
    protected void setRenderDelegate(@Nullable RenderDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public void setRenderEnabled(boolean enabled) {
        renderEnabled = enabled;
    }

    /** The shortest time between two frames, in milliseconds. */
    protected void setFrameLimit(int limitMs) {
        frameLimitMs = limitMs;
    }

    /** Asks for a frame and returns the number of the request. */
    public long requestRender() {
        long request;
        synchronized (frameLock) {
            request = ++requested;
        }
        surfaceView.requestRender();
        return request;
    }

    /** Waits until every requested frame is drawn, or returns at once when nothing draws. */
    public void waitForIdle() throws InterruptedException {
        synchronized (frameLock) {
            while (surfaceReady && renderEnabled && drawn < requested) {
                frameLock.wait(IDLE_WAIT_MS);
            }
        }
    }

    public void onResume() {
        surfaceView.onResume();
    }

    /** Releases the delegate's GL resources on the GL thread, then pauses the surface. */
    protected void releaseResources() {
        surfaceView.queueEvent(() -> {
            if (surfaceDelegate != null) {
                surfaceDelegate.startRendering();
                surfaceDelegate = null;
            }
        });
        surfaceView.onPause();
        surfaceReady = false;
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // resources of an earlier surface died with its context
        surfaceDelegate = null;
        surfaceReady = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        RenderDelegate prepared = surfaceDelegate;
        RenderDelegate current = prepareDelegate();
        // a delegate prepared now got the size already
        if (current != null && current == prepared) {
            current.setViewport(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long request;
        synchronized (frameLock) {
            request = requested;
        }
        RenderDelegate current = prepareDelegate();
        if (current != null && renderEnabled) {
            long now = SystemClock.uptimeMillis();
            long elapsed = lastFrameTime == 0 ? 1 : now - lastFrameTime;
            if (elapsed < frameLimitMs) {
                SystemClock.sleep(frameLimitMs - elapsed);
                now = SystemClock.uptimeMillis();
                elapsed = now - lastFrameTime;
            }
            lastFrameTime = now;
            current.setDuration(Math.max(1, elapsed));
        }
        synchronized (frameLock) {
            drawn = Math.max(drawn, request);
            frameLock.notifyAll();
        }
    }

    /** Gives a new delegate its GL resources and the surface size. */
    @Nullable
    private RenderDelegate prepareDelegate() {
        RenderDelegate current = delegate;
        if (current != null && current != surfaceDelegate) {
            if (surfaceDelegate != null) {
                surfaceDelegate.startRendering();
            }
            current.reset();
            surfaceDelegate = current;
            if (surfaceWidth > 0) {
                current.setViewport(surfaceWidth, surfaceHeight);
            }
        }
        return current;
    }
}
