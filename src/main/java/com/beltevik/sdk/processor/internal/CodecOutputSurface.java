package com.beltevik.sdk.processor.internal;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.opengl.EglCore;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * @exclude
 * Holds state associated with a Surface used for MediaCodec decoder output.
 * <p>
 * The constructor for this class will prepare GL, create a SurfaceTexture,
 * and then create a Surface for that SurfaceTexture.  The Surface can be
 * passed to MediaCodec.configure() to receive decoder output.  When a frame
 * arrives, we latch the texture with updateTexImage, then render the
 * texture with GL.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Log tag.
     */
    private static final String TAG = "CodecOutputSurface";

    private EglCore renderer;
    private TextureRenderer surfaceTexture;

    private SurfaceTexture texture;
    private Surface surface;

    private final Object frameLock = new Object();
    private boolean frameAvailable;

    // An external surface that is used as the EGL output when set
    private Surface fixedSurface = null;

    private long timestampNs = 0;
    private int width, height;

    /**
     * Creates a CodecOutputSurface rendering to the given surface.  The new EGL context and
     * surface will be made current.  Creates a Surface that can be passed
     * to MediaCodec.configure().
     */
    public CodecOutputSurface(int width, int height, Surface paint, VerticesSource vertices) {
        // Rejects non-positive sizes before any EGL state is created.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }

        fixedSurface = paint;
        this.width = width;
        this.height = height;

        // Recordable context drawing into the given surface. makeCurrent() binds it to the calling
        // thread, so later GL calls must run on that thread.
        renderer = new EglCore<>()
            .setSize(this.width, this.height)
            .setRecordable(true)
            .setSurface(fixedSurface)
            .initialize()
            .makeCurrent();
        // The texture is set up after makeCurrent() because it needs the current GL context.
        setupTexture(vertices);
    }

    /**
     * Creates a CodecOutputSurface with the specified dimensions.  The
     * new EGL context and surface will be made current.  Creates a Surface that can be passed
     * to MediaCodec.configure().
     */
    public CodecOutputSurface(int width, int height, VerticesSource vertices) {
        // Rejects non-positive sizes before any EGL state is created.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
        renderer = new EglCore<>()
            .setSize(this.width, this.height)
            .initialize()
            .makeCurrent();
        setupTexture(vertices);
    }

    private void setupTexture(VerticesSource vertices) {
        surfaceTexture = new TextureRenderer(vertices);
        surfaceTexture.setup(height);
        // The listener is attached before the Surface is handed out, so no frame arrives
        // unobserved.
        texture = new SurfaceTexture(surfaceTexture.getTextureId());
        texture.setOnFrameAvailableListener(this);
        surface = new Surface(texture);
    }

    /**
     * @param nsecs timestamp in nano seconds
     */
    public void setTimestamp(long nsecs) {
        timestampNs = nsecs;
    }

    public void readPixels(@NonNull ByteBuffer buffer) {
        ((Buffer) buffer).rewind();
        // Writes width * height * 4 RGBA bytes, e.g. 3686400 for 1280x720, so the buffer must be
        // at least that large.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // For safety reset the position
        ((Buffer) buffer).rewind();
    }

    /**
     * Draws the current texture; sets the presentation time first when rendering to a fixed surface
     * @param refreshTransform passed on to the texture renderer
     */
    public void drawFrame(boolean refreshTransform) {
        // A presentation time only matters when drawing into the window surface given in the
        // constructor.
        if (fixedSurface != null) {
            renderer.setPresentationTime(timestampNs);
        }
        surfaceTexture.drawFrame(texture, refreshTransform);
    }

    /**
     * Sets the user matrix of the texture renderer
     */
    public void setTransform(float[] mat) {
        surfaceTexture.setUserMatrix(mat);
    }

    /**
     * Waits up to 5 seconds for a new image on the surface and latches it
     * @return true if new data is ready
     */
    public boolean awaitNewImage() {
        synchronized (frameLock) {
            // A wake-up without a frame after the 5 s wait ends the call with false, not another
            // wait.
            while (!frameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                    // stalling if it doesn't arrive.
                    frameLock.wait(5000);
                    if (!frameAvailable) {
                        // TODO: if "spurious wakeup", continue while loop
                        DLog.warn("awaitNewImage", "Timeout exceeded! no image found");
                        surfaceTexture.checkGlError("before updateTexImage, " + "thread " +
                                android.os.Process.myTid());
                        return false;
                    }
                } catch (InterruptedException ie) {
                    // shouldn't happen
                    throw new RuntimeException(ie);
                }
            }
            // Cleared under the lock before latching, so the next onFrameAvailable() can set it
            // again.
            frameAvailable = false;
        }

        surfaceTexture.checkGlError("before updateTexImage, " + "thread " + android.os.Process.myTid());
        // updateTexImage() must run on the thread that owns the GL context.
        texture.updateTexImage();
        return true;
    }

    /**
     * Waits for a new image on the surface and latches it
     *
     * @param waitMillis timeout
     * @return true if new data is ready
     */
    public boolean awaitNewImage(int waitMillis) throws InterruptedException {
        synchronized (frameLock) {
            while (!frameAvailable) {
                // As with Object.wait, a waitMillis of 0 waits without a timeout.
                frameLock.wait(waitMillis);
                if (!frameAvailable) {
                    return false;
                }
            }
            frameAvailable = false;
        }

        surfaceTexture.checkGlError("before updateTexImage, " + "thread " + android.os.Process.myTid());
        texture.updateTexImage();
        return true;
    }

    /**
     * Swaps the rendering buffers, only if a fixed surface was provided via
     * {@link #CodecOutputSurface(int, int, Surface, VerticesSource)}.
     */
    public void release() {
        if (fixedSurface != null) {
            // A swap is needed only when drawing into a window surface. Without one, this call
            // does nothing.
            renderer.swapBuffers();
        }
    }

    /**
     * Sets the base matrix of the texture renderer
     */
    public void setMatrix(float[] matrix) {
        surfaceTexture.setBaseMatrix(matrix);
    }

    public void releaseProgram() {
        if (surfaceTexture != null) {
            surfaceTexture.setFlipped();
        }
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Frees objects including SurfaceTexture, Surface, and the GL resources.
     */
    public void releaseAll() {
        // The EGL state goes first, then the Surface and the SurfaceTexture. The fields are nulled
        // so the objects are not reused.
        renderer.release();
        if (surface != null) {
            surface.release();
        }
        if (texture != null) {
            texture.release();
        }
        surfaceTexture = null;
        surface = null;
        texture = null;
    }

    /**
     * Signals a waiting {@link #awaitNewImage()} that a new frame is available.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            // A second frame before the previous one was latched throws, because that frame would
            // be overwritten.
            if (frameAvailable) {
                DLog.warn(TAG, "onFrameAvailable mFrameAvailable already set!");
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }

            frameAvailable = true;
            // notify() wakes only one waiter, which fits the single awaitNewImage() caller.
            frameLock.notify();
        }
    }
}
