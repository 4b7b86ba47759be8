/*
 * Deletes a tag's two files from disk.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.Tag

internal class DeleteTagFilesLambda(private val session: Session, private val tag: Tag) {
    fun invoke(): Boolean? {
        session.resolveSessionFile(tag.file, false)?.delete()
        // Returns only the media file's delete result, or null when that file does not resolve.
        return session.resolveSessionFile(tag.mediaFile, false)?.delete()
    }
}
