package com.beltevik.sdk.common.internal.opengl;

import androidx.annotation.RestrictTo;

/**
 * Exception thrown when an OpenGl error occurs
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class GlException extends RuntimeException {

    /**
     * Unchecked, so GL failures propagate without throws clauses.
     */
    public GlException(String message) {
        super(message);
    }
}
