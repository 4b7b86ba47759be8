package com.beltevik.sdk.viewer.internal.codec;

import androidx.annotation.RestrictTo;

/**
 * The optical flow stored beside one frame. Plain frame data (the only kind loaded here) has none,
 * so FyuseData.getFlow returns null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Flow {
}
