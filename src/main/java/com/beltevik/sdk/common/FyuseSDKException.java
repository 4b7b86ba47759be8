package com.beltevik.sdk.common;

import androidx.annotation.Nullable;

import proguard.KeepPublic;

/** An error the SDK reports (a request, upload or encoder that failed). */
@KeepPublic
public class FyuseSDKException extends Exception {
    public FyuseSDKException(@Nullable String message) {
        super(message);
    }
}
