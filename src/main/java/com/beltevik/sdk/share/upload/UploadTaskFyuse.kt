package com.beltevik.sdk.share.upload

/**
 * An upload task of a single fyuse that can be started again.
 */
internal interface UploadTaskFyuse {
    fun retry()
}
