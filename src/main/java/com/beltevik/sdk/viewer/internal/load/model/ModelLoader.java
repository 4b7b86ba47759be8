package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.RestrictTo;

/**
 * Builds the {@link DataLoader} for a resource.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ModelLoader<T, Y> {

    /**
     * Returns the {@link DataLoader} that loads this model, built with the given factory.
     */
    public DataLoader<T, Y> buildLoadData(MultiLoaderFactory multiFactory);

    /**
     * Releases whatever this loader holds.
     */
    void teardown();
}
