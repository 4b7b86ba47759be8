/*
 * Lifecycle states of an upload: SUCCEEDED, FAILED and CANCELLED count as finished, and the other
 * three as not finished.
 */
package com.beltevik.sdk.ext.sessionshare.share

import proguard.KeepLib

@KeepLib
enum class UploadState {
    ENQUEUED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    BLOCKED;

    val isFinished get() = this == SUCCEEDED || this == FAILED || this == CANCELLED

    internal val isNotFinished  get() = this == RUNNING || this == BLOCKED || this == ENQUEUED
}
