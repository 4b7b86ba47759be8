/*
 * Removes a static photo through the DAO, deletes its file, then reloads all tags into the
 * session.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteStaticPhotoLambda(private val session: Session, private val data: TagWithData, private val deleteFiles: Boolean) {
    suspend fun invoke() {
        session.daoOf().deleteStaticPhoto(data, deleteFiles)

        // Blocking disk work runs on the IO dispatcher, and a file that does not resolve is
        // skipped.
        withContext(Dispatchers.IO) {
            session.resolveSessionFile(data.tag.file)?.delete()
        }

        val tags = session.daoOf().getAllTags()
        session.setTags(tags)
    }
}
