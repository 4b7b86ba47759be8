package com.beltevik.sdk.share.exception

import proguard.KeepName

/**
 * Thrown when a fyuse is already being uploaded.
 */
@KeepName
class FyuseAlreadyUploadingException : ErrorCodedException(
        161, "Fyuse already uploading!"
)
