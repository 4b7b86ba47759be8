package com.beltevik.sdk.viewer.internal.util;

import android.os.Looper;

import androidx.annotation.RestrictTo;

/**
 * Hex strings for cache keys, and the main-thread checks the request manager uses.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
            chars[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /** Throws unless called on the main thread. */
    public static void assertMainThread() {
        if (!isOnMainThread()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    /** True on a background thread. */
    public static boolean isOnBackgroundThread() {
        return !isOnMainThread();
    }

    /** True on the main thread. */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
