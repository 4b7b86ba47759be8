package com.beltevik.sdk.common.filter;

import proguard.KeepPublic;

/** An image filter or adjustment: its name and strength. */
@KeepPublic
public interface ImageFilter {
    String getName();

    float getValue();
}
