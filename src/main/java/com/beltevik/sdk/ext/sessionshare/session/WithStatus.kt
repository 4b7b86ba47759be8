/*
 * Returns a copy of session info with the given status and lastModified reset to the current epoch
 * milliseconds.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo

internal class WithStatus(private val status: String) : (SessionInfo) -> SessionInfo {
    override fun invoke(info: SessionInfo): SessionInfo {
        return info.copy(status = status, lastModified = System.currentTimeMillis())
    }
}
