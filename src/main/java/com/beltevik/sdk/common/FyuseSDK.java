package com.beltevik.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import proguard.KeepPublic;

/**
 * The SDK's entry point: the application starts it once with its context (init), and the SDK's
 * code reaches the context, its version and its configuration flags through here.
 */
@KeepPublic
public class FyuseSDK {

    private static volatile Context context;
    /** Flags keyed by their hashed names; none are set unless a licence hands them over. */
    private static final Bundle config = new Bundle();

    /** Starts the SDK with the application's context. */
    public static synchronized void init(@NonNull Context context) {
        FyuseSDK.context = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return context != null;
    }

    /**
     * What the SDK supports on this device: 0 nothing (not started), 1 viewing, 2 viewing and
     * capture (the device has a camera).
     */
    public static int getSdkSupport() {
        final Context ctx = context;
        if (ctx == null) return 0;
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? 2 : 1;
    }

    public static Context getContext() {
        return context;
    }

    public static String getVersion() {
        return VersionInfo.versionName;
    }

    public static Bundle getConfig() {
        return config;
    }
}
