/*
 * Deletes a session's THETA.json and the given files when deleteFiles is set, and otherwise does
 * nothing.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import java.io.File

internal class SessionFileDeleter(private val session: Session, private val deleteFiles: Boolean) {
    fun create(capture: Capture, files: List<File?>) {
        if (deleteFiles) {
            session.resolveSessionFile("THETA.json")?.delete()
            // Null entries are skipped.
            files.forEach { it?.delete() }
        }
    }
}
