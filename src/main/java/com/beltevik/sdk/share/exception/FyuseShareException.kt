/*
 * Base share exception whose message is never null. A missing message falls back to the simple
 * name of FyuseShareException itself, even in subclasses, and toString returns that message alone.
 */
package com.beltevik.sdk.share.exception

import com.beltevik.sdk.common.FyuseSDKException

import proguard.KeepName

@KeepName
open class FyuseShareException : FyuseSDKException {

    internal constructor(message: String?, cause: Throwable?) : super(message, cause)

    constructor(cause: Throwable?) : super(cause)

    constructor(message: String?) : super(message)

    /**
     * @return the error message, if non-null, or the simple-name otherwise.
     */
    override val message: String
        get() = super.message ?: FyuseShareException::class.java.simpleName

    override fun toString(): String {
        // Leaves out the class-name prefix that Throwable.toString adds.
        return message
    }
}
