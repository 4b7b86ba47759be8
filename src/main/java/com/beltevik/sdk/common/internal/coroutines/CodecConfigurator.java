/*
 * Configures a MediaCodec with the given format, surface and flags, and never passes a crypto
 * object. On API 21 and above, a failing configure call is retried, with a 200 ms pause only after
 * a CodecException, and the final failure is rethrown. Below API 21 there is one plain call, and
 * its exceptions reach the caller unchanged.
 */
package com.beltevik.sdk.common.internal.coroutines;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class CodecConfigurator {

    private static final String TAG = "MediaCodecUtil";

    public static void configure(MediaCodec codec, MediaFormat format, Surface surface, int flags) {
        // The version check matches the @TargetApi on configureWithRetry, which refers to
        // MediaCodec.CodecException, a type that exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            configureWithRetry(codec, format, surface, flags);
        } else {
            configureLegacy(codec, format, surface, flags);
        }
    }

    private static void configureLegacy(MediaCodec codec, MediaFormat format, Surface surface, int flags) {
        codec.configure(format, surface, null, flags);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void configureWithRetry(MediaCodec codec, MediaFormat format, Surface surface, int flags) {
        // The counter goes up before each call, so the first failure sees 1 and the eleventh sees
        // 11. That is the first value greater than maxAttempts, so the eleventh failure ends the
        // loop.
        int attempts = 0;
        final int maxAttempts = 10;
        // Runs at most 11 attempts. After the last failure it rethrows that failure.
        while (attempts <= maxAttempts) {
            attempts++;
            try {
                codec.configure(format, surface, null, flags);
                return;
            } catch (Exception e) {
                if (attempts > maxAttempts) {
                    // The original exception is rethrown as is. This compiles without a throws
                    // clause because configure declares no checked exceptions, so Java's precise
                    // rethrow treats e as unchecked.
                    throw e;
                }
                try {
                    // Only CodecException waits 200 ms before retrying; other exceptions retry at
                    // once. An interrupt keeps the interrupt status and rethrows the last failure.
                    if (e instanceof MediaCodec.CodecException) {
                        // The logged attempt number counts from 1, so the first CodecException is
                        // logged as "Attempt: 1".
                        DLog.info(TAG, "Codec error: " + e.getMessage() + " Attempt: " + attempts);
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
