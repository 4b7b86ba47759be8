package com.beltevik.sdk.common;

import android.content.Context;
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
