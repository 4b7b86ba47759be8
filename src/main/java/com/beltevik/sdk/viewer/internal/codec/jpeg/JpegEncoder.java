/*
 * Encodes raw pixel data as a JPEG into a cache file for format code 0. write copies the image
 * buffer into an ARGB_8888 bitmap and compresses it at quality 85 into the cache file's output
 * stream. It returns the stream through produceStream even when compression throws, and sets
 * sample size 0 only after success.
 */
package com.beltevik.sdk.viewer.internal.codec.jpeg;

import app.codec.core.CacheFile;
import app.codec.core.Encoder;
import app.codec.core.ImageData;

import android.graphics.Bitmap;

import androidx.annotation.RestrictTo;

import java.io.FileOutputStream;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class JpegEncoder implements Encoder {

    /** Jpeg quality [0-100] */
    private static final int JPEG_QUALITY = 85;

    @Override
    public boolean isSupported(int format) {
        return format == 0;
    }

    @Override
    public void write(ImageData inBuffer, CacheFile cacheFile) throws Exception {
        // Bitmap width comes from getHeight and height from getStride, the same pairing PDQEncoder
        // uses.
        Bitmap bmap = Bitmap.createBitmap(
                inBuffer.getHeight(),
                inBuffer.getStride(),
                Bitmap.Config.ARGB_8888);

        bmap.copyPixelsFromBuffer(inBuffer.getBuffer());
        FileOutputStream out = cacheFile.openOutputStream();
        try {
            bmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            cacheFile.produceStream(out);
        }
        cacheFile.setSampleSize(0);
    }

}
