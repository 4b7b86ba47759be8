package com.beltevik.sdk.common.network;

import androidx.annotation.RestrictTo;

/**
 * Generic interface to get an object handle from a request.
 * Allows a handle to a request to be released.
 *
 * @param <T> internal handle type
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface Handle<T> {

    /**
     * Returns the wrapped request object of type T.
     */
    T get();

    void release();
}
