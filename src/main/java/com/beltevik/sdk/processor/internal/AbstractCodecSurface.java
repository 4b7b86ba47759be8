package com.beltevik.sdk.processor.internal;

import android.view.Surface;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * Implementation of {@link CodecController} interface that wraps
 * {@link CodecOutputSurface} and manages it's lifetime.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class AbstractCodecSurface implements CodecController {

    /**
     * The TAG value is shared with other classes and does not name this one.
     */
    private static final String TAG = "EGLExt";

    protected int width;
    protected int height;

    protected FrameCallback callback;

    protected CodecOutputSurface codec;

    /**
     *
     * @param width of frames.
     * @param height of frames.
     */
    public AbstractCodecSurface(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Create new codec controller managing child codec. In case of failure codec will be set to null.
     */
    private boolean createCodecSurface() {
        // Any earlier codec is released before being replaced, so calling start twice does not
        // keep the old surface alive.
        if (codec != null) {
            codec.releaseAll();
        }
        try {
            codec = new CodecOutputSurface(width, height, createEncoder());
            return true;
        } catch (Exception ex) {
            // Leaving codec null on failure makes feedFrame return false rather than use a
            // half-built surface.
            codec = null;
            DLog.error(TAG, "createCodecSurface() failed", ex);
        }
        return false;
    }

    /**
     * Release its codec surface & reset.
     */
    private void releaseCodecSurface() {
        if (codec != null) {
            codec.releaseAll();
        }
        codec = null;
    }

    @Override
    public Surface getSurface() {
        return codec.getSurface();
    }

    @Override
    public boolean feedFrame(final int sequence) throws InterruptedException {
        // The field is read once, so the null check and the call see the same instance even if
        // stop() clears it in between.
        CodecOutputSurface codec = this.codec;
        if (codec == null) {
            return false;
        }
        return codec.awaitNewImage(sequence);
    }

    @Override
    public boolean start() {
        // create codec
        return createCodecSurface();
    }

    @Override
    public void stop() {
        releaseCodecSurface();
    }

    /**
     * Creates the vertices source for a new codec surface.
     */
    protected VerticesSource createEncoder() {
        // Subclasses may override this; it is called on every start.
        return new QuadVerticesSource();
    }

}
