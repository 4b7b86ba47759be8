package com.beltevik.sdk.viewer.internal.load;

import androidx.annotation.RestrictTo;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Identifies a loaded resource: by id in memory, by digest on disk.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface Key {
    Charset CHARSET = Charset.forName("UTF-8");

    String getId();

    void updateDiskCacheKey(MessageDigest messageDigest);
}
