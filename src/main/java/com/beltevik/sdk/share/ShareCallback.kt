package com.beltevik.sdk.share

import com.beltevik.sdk.share.model.ShareListener
import java.io.File

/**
 * ShareCallback interface is intended to provide the communication between outer components and
 * the inner upload request.
 */
interface ShareCallback : ShareListener {
    /**
     * Indicates the fact that session has been started and unique identifies has been created.
     */
    fun onSessionStarted(sessionId: String?)

    /**
     * Indicates where the file uploaded to.
     *
     * @param file that has been uploaded
     * @param url address where the file has been uploaded to
     */
    fun onFileUploaded(file: File, url: String)

    /**
     * Indicates that metadata in all files has been updated.
     *
     * @param map containst modified files
     * @param newJSON metadata JSON after modification
     */
    fun onMetadataSaved(map: HashMap<File, String>, newJSON: String)

    /**
     * Indicates that the group snapshot session has been marked done on the server.
     */
    fun onGroupSnapshotDone(sessionId: String?) {
    }
}
