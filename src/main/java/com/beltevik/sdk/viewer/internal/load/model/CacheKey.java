/*
 * A cache key whose identity is the source key's id joined to a signature with an underscore;
 * equality, hash, disk digest and toString all use that one string.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.Key;

import java.security.MessageDigest;

/**
 * Key of one resolution of a fyuse's data: the data's id plus a signature.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class CacheKey implements Key {

    private final String id;

    public CacheKey(Key source, String signature) {
        // For example, a source id "abc" and the signature "hd" give the id "abc_hd".
        this.id = source.getId() + "_" + signature;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(id.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheKey && id.equals(((CacheKey) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
