/*
 * Adds empty open hooks for start, coded failure, state, process-state and file-ready events on
 * top of UploadListenerImpl, so subclasses override only what they need.
 */
package com.beltevik.sdk.ext.sessionshare.share

import com.beltevik.sdk.processor.ProcessItem

/**
 * Empty implementation of [UploadListenerImpl]
 */
open class UploadListenerAdapter : UploadListenerImpl() {

    open fun onStarted() {
    }

    open fun onFailureWithCode(errorCode: Int, reason: String) {
    }

    open fun onStateChanged(state: UploadState) {
    }

    open fun onProcessStateChanged(processState: ProcessItem.ProcessState) {
    }

    open fun onFileReady(path: String?) {
    }
}
