package com.beltevik.sdk.common;

import androidx.annotation.Nullable;

import proguard.KeepPublic;

/** An error the SDK reports (a request, upload or encoder that failed). */
@KeepPublic
public class FyuseSDKException extends Exception {
    public FyuseSDKException(@Nullable String message) {
        super(message);
    }

    public FyuseSDKException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public FyuseSDKException(@Nullable Throwable cause) {
        super(cause);
    }
}
