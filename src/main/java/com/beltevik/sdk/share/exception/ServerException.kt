package com.beltevik.sdk.share.exception

import proguard.KeepName

/**
 * Exception for a server error.
 *
 * @param message error message
 */
@KeepName
class ServerException(message: String) : FyuseShareException("Server Exception: $message")
