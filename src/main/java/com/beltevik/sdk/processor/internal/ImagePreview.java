package com.beltevik.sdk.processor.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.beltevik.sdk.processor.ProcessedImageListener;

import app.concurrent.AppExecutors;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downsamples and notifies the listener with a preview frame or image
 *
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ImagePreview {
    private static final int SCALE_FACTOR = 8;
    private static final int FRAME_STEP = 5;
    private static final int MAX_DIMENSION = 1080;

    @VisibleForTesting
    public static com.beltevik.sdk.processor.internal.resize.ResultListener testListener;

    private ProcessedImageListener consumer;
    private CodecController.FrameCallback listener;

    /* Enables downscaled previews for the consumer.*/
    private boolean downscale = false;

    /* Guards against handling overlapping frames*/
    private AtomicBoolean ready = new AtomicBoolean(true);

    /* Bitmap and EGL pixel data for preview*/
    private Bitmap pixelBitmap;
    private Canvas scaleCanvas;
    private Bitmap scaledBitmap;

    /* The sequence number sent back to the consumer.*/
    private final int sequence;

    /* Contains full image dimensions*/
    private final int width, height;

    /* Provides the transform for each preview frame*/
    private final TransformHelper provider;

    /**
     * Initializes the image preview helper; previews stay off until a consumer
     * with downscaling is set.
     */
    ImagePreview(int width, int height, int sequence,
                 TransformHelper provider, @NonNull CodecController.FrameCallback listener) {
        this.width = width;
        this.height = height;
        this.sequence = sequence;
        this.provider = provider;

        if (listener == null) {
            throw new IllegalArgumentException("Preview listener can not be null");
        }
        this.listener = listener;
    }

    /**
     * Scales an image down to fit into a preview box.
     *
     * @param pixels
     */
    private void drawScaled(Bitmap pixels) {
        // The scaled bitmap and canvas are built once and then reused, so their size and config
        // come from the first frame drawn.
        if (scaleCanvas == null) {
            float scale = 1.0f;
            // Example: 1920x1440 has both sides over 1080, so scale = 1440/1080 ≈ 1.33, then ×8 ≈
            // 10.67, giving 180x135. For 1280x720, scale stays 1, then ×8, giving 160x90.
            if (width > MAX_DIMENSION && height > MAX_DIMENSION) {
                float area = width > height ? height : width;
                scale = area / (float) MAX_DIMENSION;
            }
            scale *= SCALE_FACTOR;
            int dstWidth = (int) (width / scale);
            int dstHeight = (int) (height / scale);
            scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, pixels.getConfig());
            scaleCanvas = new Canvas(scaledBitmap);
            scaleCanvas.scale(1.0f / scale, 1.0f / scale);
        }
        // The canvas scale set above shrinks the full-size bitmap drawn at the origin.
        scaleCanvas.drawBitmap(pixels, 0, 0, null);
    }

    /**
     * Acquires the EGL pixel data
     */
    private void copyPixels(ByteBuffer pixels) {
        if (pixelBitmap == null) {
            // ARGB_8888 takes four bytes per pixel, so the buffer must hold at least
            // width*height*4 bytes.
            pixelBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        pixelBitmap.copyPixelsFromBuffer(pixels);
    }

    public void recycle() {
        if (pixelBitmap != null) {
            pixelBitmap.recycle();
            pixelBitmap = null;
        }
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
    }

    public void setConsumer(ProcessedImageListener consumer, boolean downscale) {
        this.consumer = consumer;
        // Downscaling is kept only when a consumer is present.
        this.downscale = consumer != null && downscale;
    }

    /**
     * Schedules the preview rendering on the main thread
     *
     * @param pixels  EGL pixel data
     * @param counter frame counter
     */
    @WorkerThread
    public void onFrame(final ByteBuffer pixels, final int counter) {
        // Frames that arrive while the previous one is still being handled are dropped, not
        // queued. ready is set again after the posted preview runs, or right away when there is no
        // preview.
        if (ready.compareAndSet(true, false)) {
            boolean requestPreview = false;
            // Frame 0 is always copied and handed to the listener. With downscaling, frames 0, 5,
            // 10, … also produce a preview.
            boolean requestImage = (counter == 0);
            if (downscale) {
                requestImage |= ((counter % FRAME_STEP) == 0);
                requestPreview = requestImage;
            }
            if (requestImage) {
                copyPixels(pixels);
                if (counter == 0) {
                    listener.onFrame(pixelBitmap);
                }
            }
            if (requestPreview) {
                drawScaled(pixelBitmap);
                ((AppExecutors) null).getMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The same scaledBitmap object is sent every time. Because ready stays
                        // false until this runs, it is not redrawn while the consumer is being
                        // called.
                        consumer.onImageReady(null, counter + 1, sequence, scaledBitmap, provider.getMatrix(counter));
                        ready.set(true);
                    }
                });
            } else {
                // Frames without a preview are still reported, with a null bitmap and matrix.
                if (consumer != null) {
                    consumer.onImageReady(null, counter + 1, sequence, null, null);
                }
                ready.set(true);
            }
        }
    }
}
