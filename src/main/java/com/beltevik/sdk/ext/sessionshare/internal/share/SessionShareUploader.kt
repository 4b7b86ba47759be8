package com.beltevik.sdk.ext.sessionshare.internal.share

import android.net.Uri
import androidx.annotation.RestrictTo
import androidx.work.Data
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.buildTagItems
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.getAllTagItems
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.getSessionFiles
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.share.UploadListenerAdapter
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.share.ShareCallback
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.share.upload.UploadSession
import com.beltevik.sdk.viewer.internal.tags.json.TagRepositoryJson
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs the upload of one session for [SessionWorker]: reads the work data, opens the session,
 * uploads its static photos and changed tag files as a group session, and writes what the server
 * answered (session id, file urls, upload time) back to the session's database. Results reach the
 * worker through [listener].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class SessionShareUploader(
    private val scope: CoroutineScope,
    private val inputData: Data,
    private val listener: UploadListenerAdapter
) {
    companion object {
        private const val TAG = "SessionShareUploader"
    }

    private var session: Session? = null
    private var upload: UploadSession? = null
    private val released = AtomicBoolean(false)

    /**
     * Opens the session named by the work data's "path" and starts its upload; returns once the
     * upload runs. A path that holds no session fails at once.
     */
    suspend fun startUpload() {
        val path = File(inputData.getString("path") ?: "")
        val opened = Session.loadExisting(path)
        if (opened == null) {
            listener.onFailure(UploadSession.ERROR_CODE_144, "No session at $path")
            return
        }
        session = opened
        val mainTags = opened.getMainCaptureTags()
        val interiorTags = opened.getInteriorTags()
        val tagsJson = if (mainTags.isNotEmpty()) {
            TagRepositoryJson.toJson(SessionHelper2.buildTagList(opened, mainTags))
        } else null
        val thetaTagsJson = if (interiorTags.isNotEmpty()) {
            TagRepositoryJson.toJson(SessionHelper2.buildTagList(opened, interiorTags))
        } else null
        val source = opened.getMainCaptureFile()?.takeIf { it.exists() } ?: opened.directory

        val uploadSession = UploadSession(
            Uri.fromFile(source),
            SessionCallback(opened),
            inputData.getString("uploadedMainId"),
            opened.getSessionId(),
            inputData.getString("cid"),
            opened.buildTagItems(),
            opened.getAllTagItems(),
            null,
            null,
            tagsJson,
            thetaTagsJson,
            inputData.getString("theta_file")?.let { File(it) },
            opened.getSessionFiles().toList(),
            inputData.getString("session_name"),
            inputData.getString("custom_json")
        )
        upload = uploadSession
        listener.onProcessStateChanged(ProcessItem.ProcessState.READY_FOR_UPLOAD)
        uploadSession.interrupt()
    }

    /**
     * Stops the upload if it still runs (user cancel or dropped network) and releases the session.
     */
    fun cancelUpload(isUserCancelled: Boolean, isNetDropped: Boolean) {
        upload?.exit(isUserCancelled, isNetDropped)
        if (released.compareAndSet(false, true)) {
            session?.close()
        }
    }

    /**
     * Receives the upload's callbacks, records the server's answers in the session and passes
     * them on to the worker.
     */
    private inner class SessionCallback(private val session: Session) : ShareCallback {
        private var remoteSessionId: String? = null

        override fun onSessionStarted(sessionId: String?) {
            remoteSessionId = sessionId
        }

        override fun onGroupSnapshotDone(sessionId: String?) {
            remoteSessionId = sessionId
        }

        override fun onFileUploaded(file: File, url: String) {
            scope.launch { session.updateAttachmentUrls(mapOf(file to url)) }
        }

        override fun onMetadataSaved(map: HashMap<File, String>, newJSON: String) {
            scope.launch { session.updateAttachmentUrls(map) }
        }

        override fun onProgress(progress: Int) {
            listener.onProgress(progress)
        }

        override fun onProcessStateChanged(processState: ProcessItem.ProcessState) {
            listener.onProcessStateChanged(processState)
        }

        override fun onStarted() {
            // the upload ended by a user cancel
            listener.onStarted()
        }

        override fun onSuccess(fyuseId: String) {
            val sessionId = remoteSessionId ?: upload?.remoteFyuseId
            val mainId = upload?.fyuseId
            runBlocking {
                session.setSessionId(sessionId)
                if (mainId != null && mainId != sessionId) {
                    session.setFyuseId(mainId)
                }
                session.markUploaded()
            }
            DLog.debug(TAG, "Uploaded session ${session.directory} as $sessionId")
            listener.onSessionSuccess(sessionId)
            if (mainId != null) {
                listener.onSuccess(mainId)
            }
            listener.onFileReady(session.directory.absolutePath)
        }

        override fun onErrorCode(errorCode: Int, exception: FyuseShareException) {
            listener.onFailureWithCode(errorCode, exception.message ?: "$errorCode")
        }

        override fun onError(exception: FyuseShareException) {
            listener.onFailureWithCode(UploadSession.UNKNOWN_ERROR_CODE, exception.message ?: "")
        }
    }
}
