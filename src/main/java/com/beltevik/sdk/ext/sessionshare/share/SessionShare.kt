package com.beltevik.sdk.ext.sessionshare.share

import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.getSessionDir
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.isSessionFolder
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.mapToJson
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDKException
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.common.internal.coroutines.AppCoroutineScope
import com.beltevik.sdk.common.internal.device.DeviceCapabilities
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2
import com.beltevik.sdk.ext.sessionshare.event.SessionEvent
import com.beltevik.sdk.ext.sessionshare.listeners.UploadListener2
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.processor.FyuseQuality
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.viewer.internal.tags.json.TagRepositoryJson
import java.io.File
import java.lang.AutoCloseable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import proguard.KeepLib
import proguard.KeepName
import proguard.KeepPublic

/**
 * Base class for one upload. It holds the work data built by its Builder and forwards WorkManager
 * updates to listeners, and close() releases the session once.
 */
@KeepName
abstract class SessionShare @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX) internal constructor(
    val uploadKeyFile: File?,
    private val session: Session?,
    uploadListeners: List<UploadListener>
) :
    AutoCloseable {
    /**
     * Set by Builder.build(); startUpload enqueues exactly this data.
     */
    lateinit var inputData: Data
    private var uploadState: UploadState? = null
    private var workInfo: WorkInfo? = null
    private var processState: ProcessItem.ProcessState? = null
    private var cancelled = false
    private val closed = AtomicBoolean(false)
    private val listeners = CopyOnWriteArrayList<UploadListener>(uploadListeners)

    /**
     * Absolute path of the upload key file, used as the key of the upload.
     */
    val uploadKey: String? = uploadKeyFile?.absolutePath

    /**
     * Adds an `UploadListener` to this share.
     */
    @KeepLib
    fun addUploadListener(uploadListener: UploadListener) {
        // A listener that is already present is not added a second time.
        if (!listeners.contains(uploadListener)) {
            listeners.add(uploadListener)
        }
    }

    /**
     * Marks this share as cancelled and cancels its upload.
     */
    @KeepLib
    fun cancelUpload() {
        // The flag is set before the manager is asked to cancel, so isCancelled() is already true
        // during that call.
        cancelled = true
        UploadManager.instance.cancelShare(this)
    }

    @KeepLib
    fun isCancelled(): Boolean {
        return cancelled
    }

    fun requestCancel() {
        cancelUpload()
    }

    /**
     * Releases the session once; called when the upload work has finished.
     */
    override fun close() {
        // compareAndSet lets closeIfUnused run at most once, even though close() can be reached
        // from startUpload and from the work observer. A share without a session does nothing
        // here.
        if (session != null && closed.compareAndSet(false, true)) {
            session.closeIfUnused()
        }
    }

    /**
     * Forwards upload events to the listeners of this share.
     */
    private val dispatcher: UploadListenerAdapter = object : UploadListenerAdapter() {

        override fun onStarted() {
            // Only listeners that also implement UploadListenerAdapter receive this event; plain
            // UploadListener instances never see it.
            for (uploadListener: UploadListenerAdapter in listeners.filterIsInstance<UploadListenerAdapter>()) {
                uploadListener.onStarted()
            }
        }

        override fun onFailureWithCode(errorCode: Int, reason: String) {
            for (uploadListener: UploadListenerAdapter in listeners.filterIsInstance<UploadListenerAdapter>()) {
                uploadListener.onFailureWithCode(errorCode, reason)
            }
        }

        override fun onStateChanged(state: UploadState) {
            // Repeated WorkInfo emissions often carry the same state, so listeners are notified
            // only when the state differs from the last one stored.
            if (state != uploadState) {
                uploadState = state
                for (uploadListener: UploadListenerAdapter in listeners.filterIsInstance<UploadListenerAdapter>()) {
                    uploadListener.onStateChanged(state)
                }
            }
        }

        override fun onProcessStateChanged(processState: ProcessItem.ProcessState) {
            // Same de-duplication as for the upload state: only a changed process state is stored
            // and forwarded.
            if (processState != this@SessionShare.processState) {
                this@SessionShare.processState = processState
                for (uploadListener: UploadListenerAdapter in listeners.filterIsInstance<UploadListenerAdapter>()) {
                    uploadListener.onProcessStateChanged(processState)
                }
            }
        }

        override fun onFileReady(path: String?) {
            for (uploadListener: UploadListenerAdapter in listeners.filterIsInstance<UploadListenerAdapter>()) {
                uploadListener.onFileReady(path)
            }
        }

        override fun onFailure(errorCode: Int, reason: String) {
            // Listeners implementing UploadListener2 get the error code; all others get only the
            // reason through the deprecated overload.
            for (uploadListener: UploadListener in listeners) {
                val uploadListener2: UploadListener2? = uploadListener as? UploadListener2
                if (uploadListener2 != null) {
                    uploadListener2.onFailure(errorCode, reason)
                } else {
                    uploadListener.onFailure(reason)
                }
            }
        }

        override fun onFailure(reason: String) {
            for (uploadListener: UploadListener in listeners) {
                uploadListener.onFailure(reason)
            }
        }

        override fun onProgress(progress: Int) {
            for (uploadListener: UploadListener in listeners) {
                uploadListener.onProgress(progress)
            }
        }

        override fun onSessionSuccess(sessionId: String?) {
            for (uploadListener: UploadListener in listeners) {
                uploadListener.onSessionSuccess(sessionId)
            }
        }

        override fun onSuccess(fyuseId: String) {
            for (uploadListener: UploadListener in listeners) {
                uploadListener.onSuccess(fyuseId)
            }
        }
    }

    /**
     * Observes the enqueued work and forwards its progress to the dispatcher; closes the share
     * once the work has finished.
     */
    private fun observeWork(workId: UUID) {
        // LiveData.observeForever has to be called on the main thread, which is why this work is
        // launched on Dispatchers.Main.
        AppCoroutineScope.launch(Dispatchers.Main) {
            val workLiveData =
                WorkManager.getInstance().getWorkInfoByIdLiveData(workId)
            workLiveData
                .observeForever(object : Observer<WorkInfo?> {
                    override fun onChanged(receivedWorkInfo: WorkInfo?) {
                        receivedWorkInfo?.also { info ->
                            if (info.state.isFinished) {
                                workLiveData.removeObserver(this)
                                this@SessionShare.close()
                            }
                            dispatchWorkInfo(
                                dispatcher,
                                info,
                                info.progress.getInt("progress", -1),
                                info.progress.getInt("state", -1)
                            )
                        }
                    }
                })
        }
    }

    /**
     * Listener for the SessionShare upload process.
     */
    @KeepLib
    @Deprecated("Replace with UploadListener2")
    interface UploadListener {
        /**
         * Called in case of upload success.
         *
         * @param sessionId session id
         */
        @WorkerThread
        fun onSessionSuccess(sessionId: String?)

        /**
         * Called in case of upload success.
         *
         * @param fyuseId fyuse id on the server
         */
        @WorkerThread
        fun onSuccess(fyuseId: String)

        /**
         * Called upon upload progress update.
         *
         * @param progress upload progress
         */
        @WorkerThread
        fun onProgress(progress: Int)

        /**
         * Called in case of upload failure.
         *
         * @param reason upload failure reason
         */
        @WorkerThread
        @Deprecated("Replace with onFailure(errorCode: Int, reason: String)")
        fun onFailure(reason: String) {
        }
    }

    /**
     * Builder class
     *
     * @param B Builder subtyping component
     * @param S `SessionShare` subclass
     */
    @KeepPublic
    @Suppress("unused")
    abstract class Builder<B : Builder<B, S>?, S : SessionShare> {
        protected var tags: List<TagWithData>? = null
        private var sessionTags: List<TagWithData>? = null
        protected var cid: String? = null
        protected var userName: String? = null
        protected var sessionName: String? = null
        protected var address: String? = null
        protected var description: String? = null
        protected var uploadQuality: FyuseQuality? = null
        private var customTag: String? = null
        private var mainFyuseId: String? = null
        private var requireUnmetered = false
        private var customFields = HashMap<String, String?>()
        val uploadListeners: MutableList<UploadListener> =
            ArrayList()
        var session: Session? = null
        /**
         * Every constructor assigns this, and it becomes the "path" entry of the work data.
         */
        val uploadKey: File
        protected var fyuseFile: File? = null

        /**
         * Creates a builder from an existing session
         *
         * @param session session to create from
         */
        internal constructor(session: Session) {
            uploadListeners += uploadListeners.filterNot { it in uploadListeners }
            this.session = session
            copyFromSession(session)
            uploadKey = session.directory
        }

        /**
         * Creates a builder from an existing session folder
         *
         * @param path the path to the session folder
         * @throws FyuseShareException if the supplied path is not a valid sesion folder or file
         */
        @Throws(FyuseShareException::class)
        @WorkerThread
        internal constructor(path: File?) {
            uploadListeners += uploadListeners.filterNot { it in uploadListeners }
            if (path == null) {
                DLog.error(LOG_TAG, "The given path is `null`")
                throw FyuseShareException("The given path is `null`")
            }
            if (!path.exists()) {
                DLog.error(LOG_TAG, "The given path does not exist (${path})")
                throw FyuseShareException("The given path does not exist (${path})")
            }
            // A session folder is loaded as a session. Any other path is treated as a fyuse file,
            // or as a folder holding "fyuse.fyu".
            if (path.isSessionFolder()) {
                session = Session.loadExisting(path)
                if (session == null) {
                    DLog.error(
                        LOG_TAG,
                        "The given path did not describe a Fyuse tagging session (${path})"
                    )
                    throw FyuseShareException("The given path did not describe a Fyuse tagging session (${path})")
                }
                session?.let { copyFromSession(it) }
            } else {
                fyuseFile = if (path.isDirectory) {
                    val fyuseFile = File(path, "fyuse.fyu")
                    // A missing fyuse.fyu is only logged. The file is still kept, and build() does
                    // not fail because of it.
                    if (!fyuseFile.exists()) {
                        DLog.error(
                            LOG_TAG,
                            "The given path does not point to a Fyuse file (${path})"
                        )
                    }
                    fyuseFile
                } else {
                    path
                }
                DLog.debug(
                    LOG_TAG,
                    "ctor SessionShare fyuseOnly with: $path"
                )
            }
            // The upload key comes from the session directory first, then the session directory
            // derived from the fyuse file, then the given path itself.
            uploadKey = session?.directory ?: fyuseFile?.let {
                it.getSessionDir()
            } ?: path
        }

        /**
         * Takes the tags and the fyuse file from the session, and fills cid, user name and
         * session name from it where they are still empty.
         */
        protected open fun copyFromSession(session: Session) {
            tags = session.getMainCaptureTags()
            sessionTags = session.getStaticPhotoTags()
            val file: File? = session.getMainCaptureFile()
            // Any fyuse file set earlier is replaced; it becomes null when the session's file is
            // absent or missing on disk.
            fyuseFile = if (file != null && file.exists()) file else null
            // cid, user name and session name that are already non-empty are kept, and only empty
            // ones are filled from the session. Tags are always overwritten.
            cid = if (cid.isNullOrEmpty()) session.getCid() else cid
            userName = if (userName.isNullOrEmpty()) session.getUserName() else userName
            sessionName = if (sessionName.isNullOrEmpty()) session.getSessionName() else sessionName
        }

        protected abstract fun toWorkData(): Data
        protected abstract fun createShare(): S
        protected abstract fun self(): B

        protected fun toDataBuilder(): Data.Builder {
            session?.let { tmpSession ->
                val metaData: List<SessionMeta> = tmpSession.sessionData.metaData
                // Each call writes into customFields. Session metadata overrides fields with the
                // same key set through withCustomField, and "driverSide" is stored under
                // DRIVER_SIDE_KEY.
                for ((_, relId, value) in metaData) {
                    when (relId) {
                        "playlist", "featureSet", "mileage" -> customFields.put(relId, value)
                        "driverSide" -> {
                            customFields.put(DRIVER_SIDE_KEY, value)
                        }
                    }
                }
            }
            return Data.Builder()
                .putString("path", uploadKey.absolutePath)
                .putBoolean("require_unmetered", requireUnmetered)
                .putString("cid", cid)
                .putString("address", address)
                .putString("session_name", sessionName)
                .putString(
                    "custom_json",
                    customFields.mapToJson()
                )
                .putString("description", description)
                .putString("uploadedMainId", mainFyuseId)
                .putLong("tags_json_hash", TagRepositoryJson.sumTimestamps(tagsJson))
                .putLong("thetatags_json_hash", TagRepositoryJson.sumTimestamps(thetaTagsJson))
                .putString("upload_quality", uploadQuality?.name)
                .putString("custom_tag", customTag)
        }

        /**
         * Indicates to the associated upload whether or not the WiFi connection should be enforced (not
         * metered)
         *
         * @param requireUnmeteredConnection indicates if the upload requires a WiFi connection
         * @return the builder
         */
        fun requireUnmeteredNetworkConnection(requireUnmeteredConnection: Boolean): B {
            requireUnmetered = requireUnmeteredConnection
            return self()
        }

        private val thetaTagsJson: String?
            get() {
                val metaJsonTags: String? =
                    session
                        ?.takeIf { it.getOtherTagCount() > 0 }
                        ?.let { tagged ->
                            val metaTags =
                                SessionHelper2.buildTagList(tagged, tagged.getInteriorTags())
                            TagRepositoryJson.toJson(metaTags)
                        }
                return metaJsonTags
            }

        private val tagsJson: String?
            get() {
                // Main capture tags are built only when their count is positive; otherwise the
                // result is null.
                val metaJsonTags: String? = session
                    ?.takeIf { it.getMainCaptureTagCount() > 0 }
                    ?.let { tagged ->
                        val metaTags =
                            SessionHelper2.buildTagList(tagged, tagged.getMainCaptureTags())
                        TagRepositoryJson.toJson(metaTags)
                    }
                return metaJsonTags
            }

        /**
         * Sets a custom tag for the upload; slashes are removed from it.
         *
         * @param customTag custom tag
         * @return the builder
         */
        fun withCustomTag(customTag: String): B {
            DLog.debug(LOG_TAG, "withCustomTag: $customTag")
            // Every slash is removed. For example, "a/b/c" becomes "abc".
            this.customTag = customTag.replace(Regex("/"), "")
            return self()
        }

        /**
         * Uploads a cid along with the fyuse
         */
        fun withCid(cid: String?): B {
            DLog.debug(LOG_TAG, "withCid: $cid")
            this.cid = cid
            return self()
        }

        /**
         * Uploads a description with the fyuse
         */
        fun withDescription(description: String?): B {
            DLog.debug(LOG_TAG, "withDescription: $description")
            this.description = description
            return self()
        }

        /**
         * Uploads the address with the fyuse
         */
        fun withAddress(address: String?): B {
            DLog.debug(LOG_TAG, "withAddress: $address")
            this.address = address
            return self()
        }

        /**
         * Uploads the user name with the Fyuse.
         *
         * @param userName user name
         */
        fun withUserName(userName: String?): B {
            DLog.debug(LOG_TAG, "withUserName: $userName")
            this.userName = userName
            return self()
        }

        /**
         * @deprecated This functionality is removed from the SDK
         */
        @Deprecated("This functionality is removed from the SDK")
        fun withFallbackToFyuseLite(fallbackToFyuseLite: Boolean): B {
            return self()
        }

        /**
         * Preset the session name
         *
         * @param sessionName session name
         */
        fun withSessionName(sessionName: String?): B {
            DLog.debug(LOG_TAG, "withSessionName: $sessionName")
            this.sessionName = sessionName
            return self()
        }

        /**
         * Upload custom fields as a Json payload; empty keys are ignored.
         */
        fun withCustomField(key: String, value: String?): B {
            DLog.debug(LOG_TAG, "withCustomField: $key:$value")
            // An empty key is ignored. Repeating a key replaces its value, and a null value is
            // stored as given.
            if (key.isNotEmpty()) {
                customFields[key] = value
            }
            return self()
        }

        /**
         * Explicitly set FyuseQuality for the upload
         */
        fun withUploadQuality(uploadQuality: FyuseQuality?): B {
            DLog.debug(LOG_TAG, "withUploadQuality: $uploadQuality")
            this.uploadQuality = uploadQuality
            return self()
        }

        /**
         * Adds an `UploadListener` to the upload.
         *
         * @param uploadListener upload listener
         * @return the builder
         */
        fun withUploadListener(uploadListener: UploadListener): B {
            // Duplicates are ignored, so a listener gets each event once.
            if (!uploadListeners.contains(uploadListener)) {
                uploadListeners.add(uploadListener)
            }
            return self()
        }

        /**
         * Optional.
         * Adds main fyuse id as advanced option for upload. If this option is provided the upload is
         * interpreted as the revised fyuse version for a previously uploaded fyuse. The value must be
         * the Id of the previously uploaded fyuse.
         *
         * @param mainFyuseId main fyuse id
         * @return [Builder]
         */
        fun withMainFyuseId(mainFyuseId: String?): B {
            this.mainFyuseId = mainFyuseId
            DLog.debug(LOG_TAG, "withMainFyuseId: $mainFyuseId")
            return self()
        }

        /**
         * Builds the `SessionShare`.
         *
         *
         * Fails if a fyuse or a tagging session is missing, or if no upload listener has been
         * supplied.
         *
         * @return a fully initialized `SessionShare`
         */
        @Throws(FyuseShareException::class)
        fun build(): S {
            // Building fails only when the session, the fyuse file and both tag lists are all
            // missing. One of them is enough.
            if (session == null && fyuseFile == null && tags.isNullOrEmpty() && sessionTags.isNullOrEmpty()) {
                DLog.error(
                    LOG_TAG,
                    "A fyuse or a tagging session is required to start the upload."
                )
                throw FyuseShareException("A fyuse or a tagging session is required to start the upload.")
            }
            // At least one listener is required, since results reach the caller only through
            // listeners.
            if (uploadListeners.isEmpty()) {
                DLog.error(
                    LOG_TAG,
                    "A UploadListener has to be provided via `withUploadListener`"
                )
                throw FyuseShareException("A UploadListener has to be provided via `withUploadListener`")
            }
            // inputData is lateinit and is set only here, so a share that did not come from
            // build() throws when startUpload reads it.
            return createShare().also {
                it.inputData = toWorkData()
            }
        }
    }

    companion object {
        /**
         * Key under which the session's "driverSide" metadata is sent in the custom JSON.
         */
        const val DRIVER_SIDE_KEY = "drh"

        // Logging
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        val LOG_TAG = "SessionShare"

        // URL accessors
        val conditionReportUrl = ApiPaths.getBaseUrl() + "condition_report/"

        val baseUrl = ApiPaths.getBaseUrl() + "v/"

        val viewerUrl = ApiPaths.getBaseUrl() + "api/viewer/vdp.html?uid="

        /**
         * Converts input value from work manager [WorkInfo.getState] to our local value [UploadState]
         *
         * @param workInfo input work info
         * @return output value converted
         */
        fun toUploadState(workInfo: WorkInfo?): UploadState = workInfo?.state?.let {
            when (it) {
                WorkInfo.State.ENQUEUED -> UploadState.ENQUEUED
                WorkInfo.State.RUNNING -> UploadState.RUNNING
                WorkInfo.State.SUCCEEDED ->
                    if (workInfo.outputData.getBoolean("result_success", true)) {
                        UploadState.SUCCEEDED
                    } else if (workInfo.outputData.getInt(
                            "result_error_code",
                            -1
                        ) == 512
                    ) {
                        UploadState.CANCELLED
                    } else UploadState.FAILED

                // A null work info or null state falls through to FAILED below, as does any state
                // not listed here.
                WorkInfo.State.CANCELLED -> UploadState.CANCELLED
                WorkInfo.State.BLOCKED -> UploadState.BLOCKED
                else -> UploadState.FAILED
            }
        } ?: UploadState.FAILED

        /**
         * Handles the necessary distribution of work progress
         */
        fun dispatchWorkInfo(
            uploadListener: UploadListener,
            workInfo: WorkInfo,
            progress: Int,
            stateInt: Int,
        ) {
            // Negative progress means none was reported. For example, a progress of -1 is skipped,
            // while 0 is forwarded.
            if (progress >= 0) {
                uploadListener.onProgress(progress)
            }
            val uploadState: UploadState = toUploadState(workInfo)

            // Upload state and process state are only delivered to adapters. A plain
            // UploadListener only gets progress, success and failure.
            val adapter: UploadListenerAdapter? = uploadListener as? UploadListenerAdapter
            if (adapter != null) {
                adapter.onStateChanged(uploadState)
                (toProcessState(stateInt))?.let { adapter.onProcessStateChanged(it) };
            }
            when (uploadState) {
                UploadState.SUCCEEDED -> {
                    val outputData: Data = workInfo.outputData
                    val fyuseId: String? = outputData.getString("result_fyuse_id")
                    val sessionId: String? = outputData.getString("result_session_id")
                    val path: String? = outputData.getString("result_path")
                    // onSessionSuccess is called on every success, even when the session id is
                    // null. onSuccess is called only when a fyuse id is present.
                    uploadListener.onSessionSuccess(sessionId)
                    if (fyuseId != null) {
                        uploadListener.onSuccess(fyuseId)
                    }
                    adapter?.onFileReady(path)
                }
                UploadState.FAILED -> {
                    // Without a "result_failure" string the reason is "failure". Without an error
                    // code, 501 is passed on.
                    val reason: String = workInfo.outputData.getString("result_failure")
                        ?: "failure"
                    val errorCode: Int =
                        workInfo.outputData.getInt("result_error_code", 501)
                    // A failure whose reason is "cancel_reason" is dropped silently, so listeners
                    // never get onFailure for it.
                    if ("cancel_reason" == reason) {
                        return
                    }
                    val uploadListener2: UploadListener2? = uploadListener as? UploadListener2
                    if (uploadListener2 != null) {
                        uploadListener2.onFailure(errorCode, reason)
                    } else {
                        uploadListener.onFailure(reason)
                    }
                }
                else -> {
                }
            }
        }

        /**
         * Attaches a listener to the running upload of the given session folder.
         *
         * @param sessionFile path to the session folder
         * @return whether the listener has been attached
         */
        @KeepLib
        @JvmStatic
        fun attachListener(sessionFile: File?, uploadListener: UploadListener?): Boolean {
            if (sessionFile != null && uploadListener != null) {
                // Attaching requires both an active upload and a session folder. The key is the
                // session directory's absolute path, so it matches keys built from the session
                // folder.
                if (UploadManager.instance.isUploading(sessionFile) && sessionFile.isSessionFolder()
                ) {
                    val uploadKey = sessionFile.getSessionDir().absolutePath
                    UploadManager.instance.getActiveWorkId(uploadKey)?.let { workUuid ->
                        AppCoroutineScope.launch(Dispatchers.Main) {
                            val workLiveData =
                                WorkManager.getInstance().getWorkInfoByIdLiveData(workUuid)
                            workLiveData
                                .observeForever(object : Observer<WorkInfo?> {
                                    override fun onChanged(receivedWorkInfo: WorkInfo?) {
                                        receivedWorkInfo?.also { workInfo ->
                                            val progress = workInfo
                                                .progress
                                                .getInt("progress", -1)
                                            val state =
                                                workInfo.progress.getInt(
                                                    "state",
                                                    -1
                                                )
                                            // Unlike observeWork, nothing is closed here, because
                                            // this listener is not tied to a SessionShare.
                                            if (workInfo.state.isFinished) {
                                                workLiveData.removeObserver(this)
                                            }
                                            dispatchWorkInfo(
                                                uploadListener,
                                                workInfo,
                                                progress,
                                                state
                                            )
                                        }
                                    }
                                })
                        }
                        // True is returned once the observation has been launched, before the
                        // observer is actually registered on the main thread.
                        return true
                    }
                }
            }
            // Also reached when no active work id exists for the key, even though the upload
            // counts as active.
            return false
        }

        /**
         * Detaches from the upload of the given session folder.
         *
         * @return whether the upload was active
         */
        fun detachListener(sessionPath: File?): Boolean {
            if (sessionPath != null) {
                val sessionFile = sessionPath.getSessionDir()
                // The result reflects the state before failUpload is called, so it tells whether
                // there was anything to detach from.
                val result: Boolean = isUploading(sessionFile.path)
                UploadManager.instance.failUpload(sessionFile.absolutePath)
                return result
            }
            return false
        }

        /**
         * Whether the session is not uploaded or has local changes.
         */
        @Throws(FyuseSDKException::class)
        @WorkerThread
        @JvmStatic
        @KeepLib
        fun isDirty(session: Session): Boolean {
            // A session counts as dirty either when it was never uploaded or when it has local
            // changes.
            return !session.isUploaded() || isSessionDirtyFlag(session)
        }

        /**
         * Whether the session stored at the given path is not uploaded or has local changes.
         */
        @Throws(FyuseSDKException::class)
        @WorkerThread
        @JvmStatic
        @KeepLib
        fun isDirty(file: File?): Boolean {
            // A null file is not uploaded, so it is reported dirty without loading anything.
            // Otherwise the session may be loaded twice, once per check.
            return !isUploaded(file) || isSessionFileDirty(file)
        }

        /**
         * Whether the session has been uploaded.
         */
        @Throws(FyuseSDKException::class)
        @WorkerThread
        @JvmStatic
        @KeepLib
        fun isUploaded(session: Session): Boolean {
            // A non-null sessionId2 counts as uploaded even when the isUploaded flag is false.
            return session.getSessionId() != null || session.isUploaded()
        }

        /**
         * Whether the session stored at the given path has been uploaded.
         */
        @Throws(FyuseSDKException::class)
        @JvmStatic
        @KeepLib
        fun isUploaded(file: File?): Boolean {
            // Any load failure, including a session that cannot be read, is rethrown as
            // FyuseSDKException carrying only the original message. `use` closes the loaded
            // session after it has been read.
            if (file == null) return false
            try {
                Session.loadExisting(file).use {
                    if (it == null) {
                        throw FyuseSDKException("Can not read session")
                    }
                    return it.isUploaded()
                }
            } catch (e: Exception) {
                throw FyuseSDKException(e.message)
            }
        }

        @Throws(FyuseSDKException::class)
        private fun isSessionFileDirty(sessionFile: File?): Boolean {
            // Unlike isUploaded(File?), a null file here is an error rather than false.
            sessionFile ?: throw FyuseSDKException("Not a session")
            try {
                return Session.loadExisting(sessionFile).use { session ->
                    if (session == null) {
                        throw FyuseSDKException("Cannot read session")
                    }
                    isSessionDirtyFlag(session)
                }
            } catch (e: Exception) {
                throw FyuseSDKException(e.message)
            }
        }

        /**
         * Registers a states callback to observe all upload states.
         *
         * @param callback callback
         */
        @KeepLib
        @JvmStatic
        fun getAllStatesAsync(callback: StatesCallback) {
            UploadManager.instance.addStatesCallback(callback)
        }

        /**
         * Cancels all upload works.
         */
        @KeepLib
        @JvmStatic
        fun cancelAll() {
            UploadManager.cancelAllWork()
        }

        /**
         * Enqueues the given shares for upload.
         *
         * @param sessionShares shares to upload
         * @return whether the shares have been enqueued
         */
        @JvmStatic
        @KeepLib
        fun batchUpload(sessionShares: List<SessionShare>?): Boolean {
            // True whenever the manager returns a non-null result for the given shares.
            return UploadManager.enqueueShares(sessionShares) != null
        }

        /**
         * Observes the upload state of the given upload key.
         */
        @KeepLib
        @Deprecated(
            "Deprecated in future version. Use registerProgressesListener for general notifications or withUploadListener for individual notifications",
            ReplaceWith(expression = "registerProgressesListener")
        )
        @JvmStatic
        fun observeStateLiveData(file: String, observer: Observer<UploadState>) {
            UploadManager.instance.observeState(file, true, observer)
        }

        /**
         * Registers a listener for the progress of the upload works.
         *
         * @param callback progress callback
         */
        @KeepLib
        @JvmStatic
        fun registerProgressesListener(callback: ProgressesCallback) {
            UploadManager.instance.addProgressCallback(callback)
        }

        /**
         * Unregisters the upload work progress listener
         *
         * @param callback progress callback
         */
        @KeepLib
        @JvmStatic
        fun unregisterProgressesListener(callback: ProgressesCallback): Boolean {
            return UploadManager.instance.removeProgressCallback(callback)
        }

        /**
         * Unregisters the states callback
         *
         * @param callback states callback
         */
        @KeepLib
        @JvmStatic
        fun unregisterStatesCallback(callback: StatesCallback) {
            UploadManager.instance.removeStatesCallback(callback)
        }

        /**
         * Whether this session is enqueued or not
         *
         * @param recSession session to check the upload for
         * @return whether it's enqueued or not
         */
        @KeepLib
        @JvmStatic
        fun isUploading(recSession: Session?): Boolean {
            return recSession != null && isUploading(recSession.directory)
        }

        /**
         * Whether this session is enqueued or not
         *
         * @param sessionPath sessionPath path to the session folder
         * @return whether it's enqueued or not
         */
        @KeepLib
        @JvmStatic
        fun isUploading(sessionPath: File?): Boolean {
            return sessionPath != null && UploadManager.instance.isUploading(sessionPath)
        }

        /**
         * Whether this session is enqueued or not
         *
         * @param uploadKey upload key file path path
         * @return whether it's enqueued or not
         */
        @KeepLib
        @JvmStatic
        fun isUploading(uploadKey: String?): Boolean {
            return uploadKey != null && UploadManager.instance.isUploadActive(uploadKey)
        }

        @KeepLib
        @JvmStatic
        fun checkPhoneSupport(): Boolean {
            return DeviceCapabilities.getInstance().isSupported()
        }

        /**
         * Whether the session has deleted tags pending.
         */
        @JvmStatic
        fun hasPendingEntries(session: Session): Boolean {
            return session.getDeletedUnboundTags().isNotEmpty() || session.getDeletedStaticPhotoTags().isNotEmpty()
        }

        @JvmStatic
        @KeepLib
        fun cancel(sessionPath: File?): Boolean {
            // The result tells whether an upload was active before the cancel request; a null path
            // returns false.
            if (sessionPath != null) {
                val sessionFile = sessionPath.getSessionDir()
                val result: Boolean = isUploading(sessionFile.path)
                UploadManager.instance
                    .cancelUpload(sessionFile.absolutePath)
                return result
            }
            return false
        }

        /**
         * Finds the upload works by the given custom tag and reports their states to the observer.
         *
         * @param lifecycleOwner lifecycle owner of the observation
         * @param customTag      custom tag of the uploads
         * @param observer       receives the upload states
         */
        @KeepLib
        @JvmStatic
        fun findWorkByCustomTag(
            lifecycleOwner: LifecycleOwner,
            customTag: String,
            observer: Observer<Map<String, UploadState>>
        ) {
            UploadManager.instance
                .observeTag(lifecycleOwner, customTag, observer)
        }

        /**
         * Maps a progress state level to a [ProcessItem.ProcessState].
         */
        private fun toProcessState(level: Int): ProcessItem.ProcessState? = when (level) {
            // Only levels 0 to 2 are known. Any other level, including the -1 default, gives null
            // and no process state callback.
            0 -> ProcessItem.ProcessState.INITIAL
            1 -> ProcessItem.ProcessState.READY_FOR_VIEW
            2 -> ProcessItem.ProcessState.READY_FOR_UPLOAD
            else -> null
        }

        private fun isSessionDirtyFlag(session: Session): Boolean {
            return session.isDirty()
        }

        /**
         * Removes a state observer previously observing the given upload key.
         *
         * @param file     upload key
         * @param observer observer
         */
        @Deprecated(
            "Deprecated in future version. Use unregisterProgressesListener for general notifications or withUploadListener for individual notifications",
            ReplaceWith(expression = "unregisterProgressesListener")
        )
        @KeepLib
        @JvmStatic
        fun removeStatesObserver(file: String, observer: Observer<UploadState>) {
            UploadManager.instance.removeStateObserver(file, observer)
        }
    }

    /**
     * Starts the async upload of the `SessionShare`. This call is non blocking and it is
     * encapsulated on a high level work,
     *
     * @return whether the upload has been enqueued or not
     */
    @KeepLib
    fun startUpload(): Boolean {
        val key: String? = uploadKey
        if (key == null) {
            // Without a key nothing can be enqueued, so listeners get error 509 and the session is
            // released at once.
            SessionEvent.publishInvalid(509)
            dispatcher.onFailure(509, "Key is null")
            close()
            return false
        }
        val newWorkInfo: WorkInfo? =
            UploadManager.instance.enqueueShare(inputData, key)
        // A null result means nothing was enqueued. A result equal to the stored work info means
        // that work is already tracked, so no second observer is added. In both cases the session
        // is released here, because no new observer will close it.
        if (newWorkInfo == null || newWorkInfo == workInfo) {
            close()
        } else {
            workInfo = newWorkInfo
            observeWork(newWorkInfo.id)
        }
        // Also true when the same work info came back and no new observer was added.
        return newWorkInfo != null
    }

    /**
     * Removes a listener from the possible listeners list of this upload.
     *
     * @param uploadListener upload listener
     */
    @KeepLib
    fun removeUploadListener(uploadListener: UploadListener) {
        listeners.remove(uploadListener)
    }

    /**
     * Indicates whether the upload of this session has finished.
     */
    @VisibleForTesting
    fun isUploadFinished(): Boolean {
        val uploadState = uploadState
        // Before the first state update the stored state is null, so this reports false.
        return uploadState != null && uploadState.isFinished
    }

    @KeepLib
    @Deprecated(
        "Deprecated in future version. Use registerProgressesListener for general notifications or withUploadListener for individual notifications",
        ReplaceWith(expression = "registerProgressesListener")
    )
    fun observeStateLiveData(observer: Observer<UploadState>) {
        // Does nothing when the share has no upload key.
        uploadKey?.let { observeStateLiveData(it, observer) }
    }

    @KeepLib
    @Deprecated(
        "Deprecated in future version. Use registerProgressesListener for general notifications or withUploadListener for individual notifications",
        ReplaceWith(expression = "unregisterProgressesListener")
    )
    fun removeStatesObserver(observer: Observer<UploadState>) {
        // Does nothing when the share has no upload key.
        uploadKey?.let { removeStatesObserver(it, observer) }
    }
}
