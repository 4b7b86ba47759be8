package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.RestrictTo;

/**
 * Builds {@link LoadData} for a resource.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ModelLoader<T, Y> {

    /**
     * Returns the {@link LoadData} for the given options.
     */
    public LoadData<T, Y> buildLoadData(Options options);

    /**
     * Releases whatever this loader holds.
     */
    void teardown();
}
