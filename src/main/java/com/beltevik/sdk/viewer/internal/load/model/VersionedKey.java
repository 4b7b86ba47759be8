/*
 * Key whose identity is a base id with a version appended as "id.version"; for example, id "photo"
 * and version 3 give "photo.3". equals, hashCode, toString and the disk digest all derive from
 * that string, so the version field matters only through it.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.Key;

import java.security.MessageDigest;
import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VersionedKey implements Key {

    private int version;
    private String id;

    @Nullable
    private volatile byte[] keyBytes;

    public VersionedKey(Key key, int version) {
        // Locale.US keeps the version digits ASCII whatever the device locale; a null base id is
        // formatted as "null".
        this.id = String.format(Locale.US, "%s.%d", key.getId(), version);
        this.version = version;
    }

    public VersionedKey(String id, int version) {
        this.id = String.format(Locale.US, "%s.%d", id, version);
        this.version = version;
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            // Computed from the combined id using Key.CHARSET and cached in a volatile field.
            keyBytes = toString().getBytes(CHARSET);
        }
        return keyBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VersionedKey) {
            VersionedKey other = (VersionedKey) o;
            return toString().equals(other.toString());
        }
        return false;
    }


    @Override
    public String getId() {
        return id;
    }


    @Override
    public int hashCode() {
        return toString().hashCode();
    }


    @Override
    public String toString() {
        return getId();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(getKeyBytes());
    }
}
