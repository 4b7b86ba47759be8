/*
 * Encodes a frame image into a cache file with the first of two encoders, PDQ and then JPEG, whose
 * isSupported accepts the image's flags; after cancel, later calls do nothing until reset.
 */
package com.beltevik.sdk.viewer.internal.load;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.viewer.internal.codec.jpeg.JpegEncoder;
import com.beltevik.sdk.viewer.internal.codec.pdq.PDQEncoder;

import app.codec.core.CacheFile;
import app.codec.core.Encoder;
import app.codec.core.ImageData;

/**
 * Writes one frame's image into its cache file, with the first encoder that takes its format.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EncodeLoader {

    private static final String TAG = "EncodeLoader";

    public interface Callback {
        void failEncode(String msg);
    }

    private final Encoder[] encoders = {new PDQEncoder(), new JpegEncoder()};
    private volatile boolean cancelled = false;

    public void encode(ImageData image, CacheFile file) {
        // The flag is checked only on entry, so an encode that is already running finishes after
        // cancel.
        if (cancelled) {
            return;
        }
        for (Encoder encoder : encoders) {
            if (encoder.isSupported(image.getFlags())) {
                try {
                    encoder.write(image, file);
                } catch (Exception e) {
                    DLog.error(TAG, "Cannot encode " + file.getPath(), e);
                }
                return;
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void reset() {
        cancelled = false;
    }
}
