package com.beltevik.sdk.share

/**
 * Result codes of a request to cancel an upload.
 */
object FyuseShare {
    private const val RESULT_CANCELLED = 1
    private const val RESULT_CANCEL_FAILED = 0
    private const val RESULT_NOT_FOUND = -1

    @JvmStatic
    fun resultCancelled() = RESULT_CANCELLED

    @JvmStatic
    fun resultCancelFailed() = RESULT_CANCEL_FAILED

    @JvmStatic
    fun resultNotFound() = RESULT_NOT_FOUND
}
