/*
 * Turns cache keys into disk-safe names made of the key's id, a dash, and the hex MD5 of the bytes
 * the key feeds into a digest. Results are memoized in an LRU of 1000 entries guarded by the
 * cache's own lock. MessageDigest instances are borrowed from a bounded pool of 10, so concurrent
 * callers never share one digest.
 */
package com.beltevik.sdk.viewer.internal.load.engine.disk;

import androidx.annotation.RestrictTo;
import androidx.collection.LruCache;

import app.concurrent.pool.Pools;
import com.beltevik.sdk.viewer.internal.load.Key;
import com.beltevik.sdk.viewer.internal.util.Hex;
import com.beltevik.sdk.viewer.internal.util.pool.FactoryPools;
import com.beltevik.sdk.viewer.internal.util.pool.StateVerifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds disk cache keys from a key's id and the hex MD5 digest of the key.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SafeKeyGenerator {

    private final LruCache<Key, String> keyCache = new LruCache<>(1000);
    private final Pools.Pool<DigestHolder> digestPool =
            FactoryPools.createBoundedPool(10,
                    SafeKeyGenerator::createDigest);

    private static DigestHolder createDigest() {
        try {
            return new DigestHolder(MessageDigest.getInstance("MD5"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * digest() returns the hash and also resets the MessageDigest, so the holder goes back to the
     * pool clean. Releasing in finally returns it even when the key's updateDiskCacheKey throws.
     */
    private String calculateKey(Key key) {
        DigestHolder digestHolder = digestPool.acquire();
        try {
            key.updateDiskCacheKey(digestHolder.digest);
            return Hex.toHexString(digestHolder.digest.digest());
        } finally {
            digestPool.release(digestHolder);
        }
    }

    public String getSafeKey(Key key) {
        String safeKey;
        synchronized (keyCache) {
            safeKey = keyCache.get(key);
        }
        // Computed outside the lock, so two threads that miss on the same key may each compute it,
        // and the later put replaces the earlier one.
        if (safeKey == null) {
            safeKey = key.getId() + "-" + calculateKey(key);
        }
        synchronized (keyCache) {
            keyCache.put(key, safeKey);
        }
        return safeKey;
    }

    private static final class DigestHolder implements FactoryPools.Poolable {

        private final StateVerifier stateVerifier = StateVerifier.create();
        private final MessageDigest digest;

        DigestHolder(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        public StateVerifier getStateVerifier() {
            return stateVerifier;
        }
    }
}
