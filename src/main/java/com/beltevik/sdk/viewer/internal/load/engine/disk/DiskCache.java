package com.beltevik.sdk.viewer.internal.load.engine.disk;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.Key;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface DiskCache {

    /**
     * Implemented by objects used to determine which files to delete in {@link DiskCache#deleteIf(Key, FileFilter2)}.
     */
    interface FileFilter2 {
        /**
         * Returns true if the file should be deleted, and false if the file should be retained.
         *
         * @param file The current file.
         */
        boolean accept(File file);
    }

    /**
     * Called when DiskCache causes a directory to be deleted
     */
    interface DirectoryDeletedListener {
        /**
         * Receives the path of the directory that was removed.
         */
        void directoryDeleted(String path);
    }

    interface Factory {
        // 50 MB
        int MAX_SIZE_BYTES = 50 * 1024 * 1024;

        String DIRECTORY_NAME = "fyuse";

        /**
         * Nullable, so callers must handle a factory that produces no cache.
         */
        @Nullable
        DiskCache create();
    }

    /**
     * Returns the value present in the cache for the given key, or null if there is no value
     * present.
     *
     * @param key The key for the value.
     */
    @Nullable
    File getFile(Key key);

    /**
     * Deletes the file in the cache associated with the given key.
     */
    void delete(Key key);

    /**
     * Clears the disk cache.
     */
    void clear();

    /**
     * Deletes all files in the cache that match the given filter.
     */
    void deleteIf(Key preLoaderKey, FileFilter2 fileFilter);

    /**
     * The listener is called whenever the cache deletes a directory.
     */
    void setDirectoryDeletedListener(DirectoryDeletedListener l);
}
