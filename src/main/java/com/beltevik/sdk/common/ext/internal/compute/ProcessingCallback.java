package com.beltevik.sdk.common.ext.internal.compute;

import androidx.annotation.RestrictTo;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ProcessingCallback
{
    void onMessage(String message);

    /**
     * Declared to throw any Exception; callers handle failures.
     */
    void execute() throws Exception;

    /** The recording the work belongs to has stopped, for the given reason. */
    void stop(String reason);
}
