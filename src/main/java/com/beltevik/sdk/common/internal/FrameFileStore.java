package com.beltevik.sdk.common.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.codec.core.CacheFile;

/** Where encoded frames are written: a new cache file for a frame of the given size. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface FrameFileStore {
    @Nullable
    CacheFile createFile(int width, int height, int frameIndex);
}
