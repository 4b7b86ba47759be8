package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import java.io.File

// Suspend lambda class for syncing captures and tags
internal class SyncCapturesAndTags(
    private val capture: Capture,
    private val files: MutableList<File?>,
    private val session: Session,
    private val deleted: Boolean,
    private val callback: (suspend (Capture, List<File?>) -> Unit)?
) {
    suspend fun invoke() {
        // Collect each tag's files and delete the tag
        session.getValidTagsForCapture(capture).forEach { tagWithData ->
            files.add(session.resolveSessionFile(tagWithData.tag.file, false))
            // Tag files are resolved before the row is deleted, and null results are still
            // appended.
            files.add(session.resolveSessionFile(tagWithData.tag.mediaFile, false))
            session.daoOf().deleteTag(tagWithData.tag, deleted)
        }
        // Collect the capture's file and delete the capture
        files.add(session.resolveSessionFile(capture.file, false))
        session.daoOf().deleteCapture(capture, deleted)

        // Reload the in-memory captures and tags
        session.captures = session.daoOf().getAllCaptures()
        // Reloads after the deletes so the in-memory lists no longer hold the removed rows.
        session.tags = session.daoOf().getAllTags()
    }
}
