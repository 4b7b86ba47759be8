/*
 * Wraps one object and checks it for null at construction, so getValue always returns the non-null
 * value that was passed in.
 */
package com.beltevik.sdk.viewer.internal.load.engine.disk;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.util.Preconditions;

/**
 * Holds a value that must not be null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class NonNullHolder {
    final Object value;

    public NonNullHolder(Object value) {
        this.value = Preconditions.checkNotNull(value);
    }

    public Object getValue() {
        return value;
    }
}
