/*
 * Returns a copy of session info with the given completion time, which may be null, and
 * lastModified set to now.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo

internal class WithCompletionTime(private val completionTime: Long?) : (SessionInfo) -> SessionInfo {
    override fun invoke(info: SessionInfo): SessionInfo {
        return info.copy(completionTime = completionTime, lastModified = System.currentTimeMillis())
    }
}
