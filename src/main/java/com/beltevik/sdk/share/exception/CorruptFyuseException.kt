/*
 * Error-coded share exception with code 160, passing its message unchanged.
 */
package com.beltevik.sdk.share.exception

import proguard.KeepName

@KeepName
internal class CorruptFyuseException(message : String) : ErrorCodedException(160, message)
