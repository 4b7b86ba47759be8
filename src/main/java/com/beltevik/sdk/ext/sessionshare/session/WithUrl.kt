/*
 * Returns a copy of session info whose url is replaced and whose lastModified becomes the current
 * time.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo

internal class WithUrl(private val url: String) : (SessionInfo) -> SessionInfo {
    override fun invoke(info: SessionInfo): SessionInfo {
        return info.copy(url = url, lastModified = System.currentTimeMillis())
    }
}
