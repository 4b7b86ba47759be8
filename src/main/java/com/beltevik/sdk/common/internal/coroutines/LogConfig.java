/*
 * Global logging switches and an optional LogListener, all held in public static fields. setLevel
 * sets every switch from a single LogLevel, and logDeviceInfo writes the manufacturer, model, API
 * level and uptime at warn level.
 */
package com.beltevik.sdk.common.internal.coroutines;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltevik.sdk.common.DLog;

public class LogConfig {

    /**
     * These defaults equal the result of setLevel(LogLevel.WARN).
     */
    public static boolean errorEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean infoEnabled = false;
    public static boolean debugEnabled = false;
    public static boolean enabled = true;
    public static LogListener listener;

    @SuppressLint("SimpleDateFormat")
    public static void logDeviceInfo() {
        DLog.warn("FyuseSDK", "Phone: " + Build.MANUFACTURER + " :: " + Build.MODEL);
        // uptimeMillis excludes deep sleep. The value is split only into minutes and seconds:
        // 3,725,000 ms is 3725 s, which prints as "62m 5s".
        long sinceBoot = SystemClock.uptimeMillis() / 1000;
        long seconds = sinceBoot % 60;
        long minutes = (sinceBoot - seconds) / 60;
        DLog.warn("FyuseSDK", "Android: " + Build.VERSION.SDK_INT + " || uptime: " + minutes + "m " + seconds + "s");
    }

    public static void setListener(LogListener l) {
        listener = l;
    }

    public interface LogListener {
        void onLog(@NonNull String message, @NonNull String tag, @Nullable Throwable throwable);
    }

    /**
     * Each level enables itself and every level declared before it, so DEBUG turns on all four.
     * OFF also sets all four to true, but sets enabled to false.
     */
    public static void setLevel(LogLevel level) {
        int value = level.ordinal();
        errorEnabled = value >= LogLevel.ERROR.ordinal();
        warnEnabled = value >= LogLevel.WARN.ordinal();
        infoEnabled = value >= LogLevel.INFO.ordinal();
        debugEnabled = value >= LogLevel.DEBUG.ordinal();
        enabled = value < LogLevel.OFF.ordinal();
    }

    /**
     * setLevel compares ordinals, so the declaration order of these constants decides which
     * switches a level turns on.
     */
    public enum LogLevel {ERROR, WARN, INFO, DEBUG, OFF}


}
