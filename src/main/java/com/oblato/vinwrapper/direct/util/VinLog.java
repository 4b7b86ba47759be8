/*
 * Forwards debug and error messages to Android's Log; the one-argument error form tags them
 * "VinScanner", the others use the caller's tag.
 */
package com.oblato.vinwrapper.direct.util;

import android.util.Log;

/**
 * The scanner's log.
 */
public class VinLog {

    private static final String TAG = "VinScanner";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
