package com.beltevik.sdk.viewer.internal.load;

import androidx.annotation.RestrictTo;

/** Where a piece of loaded data came from. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public enum DataSource {
    LOCAL,
    REMOTE,
    DATA_DISK_CACHE,
    RESOURCE_DISK_CACHE,
    MEMORY_CACHE
}
