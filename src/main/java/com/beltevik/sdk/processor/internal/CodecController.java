/*
 * Declares the operations for driving a codec whose input arrives through a Surface: starting and
 * stopping it, feeding frames by sequence number, and querying its output file, container type,
 * key frames and readiness.
 */
package com.beltevik.sdk.processor.internal;

import android.graphics.Bitmap;
import android.view.Surface;

import androidx.annotation.RestrictTo;

import beltevik.vislib.BoolVec;
import beltevik.vislib.FyuseContainerType;

import java.io.File;

/**
 * Interface to a class controlling a codec fed through a {@link Surface}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface CodecController {

    File getOutputFile();

    FyuseContainerType getContainerType();

    void setLooping(boolean looping);

    void setFrameCount(int frameCount);

    void finish();

    Surface getSurface();

    void setMask(BoolVec uv2mask);

    boolean isReady(int frame);

    void setEnabled(boolean enabled);

    boolean isKeyFrame(int frame);

    /**
     * AbstractCodecSurface implements this by blocking on its codec surface for the frame,
     * returning false when no codec has been started.
     */
    boolean feedFrame(int sequence) throws InterruptedException;

    boolean start();

    void stop();

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    interface FrameCallback {

        void onFrame(Bitmap frame);
    }
}
