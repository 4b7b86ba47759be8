/*
 * Wraps a suspend lookup of one capture's dirty tags, queried by the capture's id through the
 * session's DAO.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

// Suspend lambda class for fetching dirty tags
internal class FetchDirtyTagsSuspend(
    private val capture: Capture,
    private val session: Session
) {
    suspend fun invoke(): List<TagWithData> {
        return session.daoOf().getDirtyTags(capture.id)
    }
}
