/*
 * Copies session info with a new size, leaving lastModified and the other fields unchanged.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo

internal class WithSize(private val size: Long?) : (SessionInfo) -> SessionInfo {
    override fun invoke(info: SessionInfo): SessionInfo {
        // Requires a non-null size; otherwise !! throws NullPointerException.
        return info.copy(size = size!!)
    }
}
