/*
 * Compresses YUV 420 frames into PDQ data and writes them to a cache file for format code 1. A
 * static initializer starts the shared CompressionService with at least two threads and picks a
 * quality from the SDK configuration. Each write refreshes the encoder's MediaFormat when frame
 * dimensions change and compresses into a pooled PDQBuffer. It writes the result only when
 * compression succeeds, and releases the buffer back to the pool on every path.
 */
package com.beltevik.sdk.viewer.internal.codec.pdq;

import app.codec.core.CacheFile;
import app.codec.core.Encoder;
import app.codec.core.ImageData;
import app.concurrent.pool.PdqBufferPool;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.beltevik.sdk.common.FyuseSDK;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.mtnwrw.pdqimg.CompressionService;
import org.mtnwrw.pdqimg.PDQBuffer;

import proguard.KeepName;

@KeepName
public class PDQEncoder implements Encoder {
    private static final String TAG = "PDQEncoder";

    /**
     * Reused across writes; its size, stride and slice-height keys are rewritten only when the
     * matching dimension changes.
     */
    MediaFormat mediaFormat;
    private static CompressionService.quality compressionQuality = CompressionService.quality.QUALITY_LOW;

    static {
        // Ensure at least 2 threads
        CompressionService.initialize(Math.max(2, Runtime.getRuntime().availableProcessors()));

        // Set the desired compression quality if provided in the configuration
        Bundle config = FyuseSDK.getConfig();
        if (config != null) {
            // Only "medium" and "high" change the quality; a missing config, a missing key or any
            // other value keeps QUALITY_LOW.
            String quality = config.getString("414b93c9ef0f9caff64c28832e731cd1");
            if (quality != null) {
                if (quality.equals("medium")) {
                    compressionQuality = CompressionService.quality.QUALITY_MEDIUM;
                } else if (quality.equals("high")) {
                    compressionQuality = CompressionService.quality.QUALITY_HIGH;
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    public PDQEncoder() {
        // One format per encoder, reused across write calls and updated in place.
        mediaFormat = new MediaFormat();
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    }

    @Override
    public boolean isSupported(int format) {
        return format == 1;
    }

    @Override
    public void write(ImageData inBuffer, CacheFile file) {
        try {
            int w = inBuffer.getHeight();
            int h = inBuffer.getStride();

            // Row stride comes from getFlags, while width comes from getHeight and height from
            // getStride.
            int stride = inBuffer.getFlags();

            // Stride is written only together with a width change, so a new stride with an
            // unchanged width keeps the old stride; two 640-wide frames in a row leave both keys
            // untouched.
            if ( ! mediaFormat.containsKey(MediaFormat.KEY_WIDTH)
                    ||  w != mediaFormat.getInteger(MediaFormat.KEY_WIDTH) ) {
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, w);
                // KEY_STRIDE and KEY_SLICE_HEIGHT exist from API 23; older devices get width and
                // height only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaFormat.setInteger(MediaFormat.KEY_STRIDE, stride);
                }
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)
                    ||  h != mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) ) {
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, h);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, h);
                }
            }
            // Requested with the input buffer's capacity; the finally below releases it after
            // success, after a failed compression and when an exception is thrown.
            PDQBuffer pdqBuffer = PdqBufferPool.INSTANCE.acquireBlocking(inBuffer.getBuffer().capacity());
            try {
                boolean status =
                        CompressionService.compressMediaCodecBuffer(inBuffer.getBuffer(), mediaFormat, compressionQuality,
                                pdqBuffer);
                // When compression reports failure nothing is written and the sample size is
                // left unset.
                if (status) {
                    ByteBuffer buffer = pdqBuffer.getBuffer();
                    // Quality is set to the compressed byte count.
                    file.setQuality(buffer.limit());
                    FileOutputStream output = file.openOutputStream();
                    try {
                        output.getChannel().write(buffer);
                    }
                    finally {
                        file.produceStream(output);
                    }
                    // Reached only after a successful write; JpegEncoder sets sample size 0
                    // instead.
                    file.setSampleSize(1);
                }
            }
            finally {
                PdqBufferPool.INSTANCE.release(pdqBuffer);
            }
        } catch (PDQBuffer.PDQBufferError e) {
            // Buffer errors and I/O errors other than FileNotFoundException are rethrown unchecked
            // because write declares no exceptions; FileNotFoundException, an IOException
            // subclass, is caught first and swallowed.
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            // Output file could not be opened; nothing is written
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
