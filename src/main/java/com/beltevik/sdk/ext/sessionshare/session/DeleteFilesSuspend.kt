package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import java.io.File

// Suspend lambda class for deleting files
internal class DeleteFilesSuspend(
    private val capture: Capture,
    private val files: List<File?>,
    private val session: Session,
    private val callback: (suspend (Capture, List<File?>) -> Unit)?
) {
    suspend fun invoke(): Any {
        // Without a callback the files are deleted here and the list is returned
        if (null == callback) {
            files.forEach { file -> file?.delete() }
            return files
        }
        // When a callback is given, nothing is deleted here; the callback owns the files.
        callback.invoke(capture, files)
        return Unit
    }
}
