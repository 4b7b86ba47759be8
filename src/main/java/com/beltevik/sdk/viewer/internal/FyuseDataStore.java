package com.beltevik.sdk.viewer.internal;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.FrameFileStore;
import com.beltevik.sdk.viewer.internal.load.Key;
import com.beltevik.sdk.viewer.internal.load.model.FyuseData;

import app.codec.core.CacheFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fyuse data being loaded, with the frame store its frames are written to, by key.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FyuseDataStore {

    public interface FrameListener {
        CacheFile encodeFrame(FrameFileStore store, FyuseData fyuseData);
    }

    private static class Entry {
        final FyuseData data;
        final FrameFileStore store;

        Entry(FyuseData data, FrameFileStore store) {
            this.data = data;
            this.store = store;
        }
    }

    private final Map<Key, Entry> entries = new ConcurrentHashMap<>();

    public void put(Key key, FyuseData data, FrameFileStore store) {
        entries.put(key, new Entry(data, store));
    }

    public void remove(Key key) {
        entries.remove(key);
    }

    /**
     * Hands the frame store and data of the key to the listener; returns null when the key is not
     * (or no longer) loading.
     */
    public CacheFile store(Key key, FrameListener listener) {
        Entry entry = entries.get(key);
        return entry != null ? listener.encodeFrame(entry.store, entry.data) : null;
    }
}
