/*
 * Attaches a fixed integer code to a share exception, and each subclass shown supplies its own
 * code, such as 160, 161 or 162.
 */
package com.beltevik.sdk.share.exception

import androidx.annotation.RestrictTo

/**
 * Share exception that carries a numeric error code.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class ErrorCodedException : FyuseShareException {

    internal val errorCode: Int

    internal constructor(errorCode: Int, message: String) : super(message) {
        this.errorCode = errorCode
    }

    /**
     * Takes the cause's message, or the fallback text when it is null; the cause itself is not
     * passed to the superclass.
     */
    internal constructor(errorCode: Int, cause: Throwable) : this(
            errorCode = errorCode,
            message = cause.message ?: "Connection exception"
    )
}
