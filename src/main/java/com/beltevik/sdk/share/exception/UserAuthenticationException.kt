/*
 * Open base for authentication errors, and the User exceptions shown extend it. It extends
 * FyuseSDKException directly, so it is not a FyuseShareException.
 */
package com.beltevik.sdk.share.exception

import com.beltevik.sdk.common.FyuseSDKException

import proguard.KeepName

/**
 * Thrown when an authentication issue arises.
 */
@KeepName
open class UserAuthenticationException : FyuseSDKException {

    constructor(message: String?) : super(message)

    constructor() : super("Authentication problem")

    internal constructor(message: String?, cause: Throwable?) : super(message, cause)

}
