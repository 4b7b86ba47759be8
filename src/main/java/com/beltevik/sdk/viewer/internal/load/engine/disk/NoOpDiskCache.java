/*
 * Disk cache that stores nothing: getFile always returns null, so every lookup misses, and delete,
 * clear, deleteIf and listener registration have no effect.
 */
package com.beltevik.sdk.viewer.internal.load.engine.disk;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.Key;

import java.io.File;

/**
 * A disk cache that does nothing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NoOpDiskCache implements DiskCache {

    @Override
    public File getFile(Key key) {
        return null;
    }

    @Override
    public void delete(Key key) {

    }

    @Override
    public void clear() {

    }

    @Override
    public void deleteIf(Key preLoaderKey, FileFilter2 fileFilter) {

    }

    @Override
    public void setDirectoryDeletedListener(DirectoryDeletedListener l) {

    }
}
