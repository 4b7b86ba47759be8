/*
 * Returns a copy of a SessionInfo with the new type and updated set to the current time, leaving
 * the input as it is.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType

internal class SessionTypeLambda(private val type: SessionType) : (SessionInfo) -> SessionInfo {
    override fun invoke(data: SessionInfo): SessionInfo =
        data.copy(type = type, updated = System.currentTimeMillis())
}
