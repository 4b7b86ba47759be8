package com.beltevik.sdk.common.internal;

import androidx.annotation.RestrictTo;

/** Optional settings a loader or processor is given (e.g. FyuseProcessorParameters). */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface Parameters {
}
