package com.beltevik.sdk.common;

import androidx.annotation.Nullable;

import proguard.KeepPublic;

/** The SDK may not do what was asked: it has no licence for it, or isn't started. */
@KeepPublic
public class AuthenticationException extends FyuseSDKException {
    public AuthenticationException(@Nullable String message) {
        super(message);
    }
}
