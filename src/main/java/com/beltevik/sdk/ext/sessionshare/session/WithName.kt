/*
 * Produces a copy of the session info carrying a new name, with lastModified stamped with the
 * current time.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo

// Metadata update lambda
internal class WithName(private val name: String) : (SessionInfo) -> SessionInfo {
    override fun invoke(info: SessionInfo): SessionInfo = info.copy(name = name, lastModified = System.currentTimeMillis())
}
