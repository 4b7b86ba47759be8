package com.beltevik.sdk.share.exception

import proguard.KeepName

/**
 * Exception for a connection problem.
 *
 * @param message error message
 */
@KeepName
class ConnectionException(message: String) : FyuseShareException("Connection exception: $message")
