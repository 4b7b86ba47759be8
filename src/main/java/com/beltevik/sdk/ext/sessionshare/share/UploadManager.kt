package com.beltevik.sdk.ext.sessionshare.share

import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.getSessionDir
import android.content.Context
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers
import com.beltevik.sdk.ext.sessionshare.internal.share.SessionWorker
import com.beltevik.sdk.ext.sessionshare.listeners.ProgressesCallback2
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

@RestrictTo(RestrictTo.Scope.LIBRARY)
object UploadManager : Observer<List<WorkInfo>>, CoroutineScope {
    const val KEY_LOOP_CLOSED: String = "loop_closed"
    const val KEY_PROGRESS: String = "progress"
    const val KEY_STATE: String = "state"
    const val RESULT_FYUSE_ID: String = "result_fyuse_id"
    const val RESULT_SESSION_ID: String = "result_session_id"
    const val RESULT_PATH: String = "result_path"
    const val RESULT_FAILURE: String = "result_failure"
    const val RESULT_ERROR_CODE: String = "result_error_code"
    const val RESULT_SUCCESS: String = "result_success"
    private const val UNKNOWN_FAILURE: String = "unknown failure"
    const val KEY_FORCE_STOP: String = "forceStop"
    const val KEY_CANCEL_REASON: String = "cancel_reason"
    private const val NO_PROGRESS: Int = -1

    /** Error codes of a failed upload */
    const val ERROR_CODE_400: Int = 400
    const val ERROR_CODE_401: Int = 401
    const val ERROR_CODE_402: Int = 402
    const val ERROR_CODE_500: Int = 500
    const val ERROR_CODE_501: Int = 501
    const val ERROR_CODE_502: Int = 502
    const val ERROR_CODE_503: Int = 503
    const val ERROR_CODE_504: Int = 504
    const val ERROR_CODE_505: Int = 505
    const val ERROR_CODE_506: Int = 506
    const val ERROR_CODE_507: Int = 507
    const val ERROR_CODE_508: Int = 508
    const val ERROR_CODE_509: Int = 509
    const val ERROR_CODE_510: Int = 510
    const val ERROR_CODE_511: Int = 511
    const val ERROR_CODE_512: Int = 512
    const val ERROR_CODE_513: Int = 513
    const val ERROR_CODE_514: Int = 514
    const val ERROR_CODE_515: Int = 515
    const val ERROR_CODE_516: Int = 516
    const val ERROR_CODE_517: Int = 517

    /** Tag shared by all session upload work, also the name of the unique work */
    const val TAG_SESSION: String = "TAG_SESSION"

    /** Keys of the work input data */
    const val KEY_PATH: String = "path"
    const val KEY_REQUIRE_UNMETERED: String = "require_unmetered"
    const val KEY_CID: String = "cid"
    const val KEY_ADDRESS: String = "address"
    const val KEY_DESCRIPTION: String = "description"
    const val KEY_UPLOADED_MAIN_ID: String = "uploadedMainId"
    const val KEY_TAGS_JSON_HASH: String = "tags_json_hash"
    const val KEY_THETA_TAGS_JSON_HASH: String = "thetatags_json_hash"
    const val KEY_CUSTOM_TAG: String = "custom_tag"
    const val KEY_UPLOAD_QUALITY: String = "upload_quality"
    const val KEY_INSPECT_PROCESSING: String = "inspect_processing"
    const val KEY_THETA_FILE: String = "theta_file"
    const val KEY_THETA_CHECKSUM: String = "theta_checksum"
    const val KEY_CAR_DEALER_NAME: String = "car_dealer_name"
    const val KEY_CAR_DEALER_ID: String = "car_dealer_id"
    const val KEY_CAR_BRAND_ID: String = "car_brand_id"
    const val KEY_CAR_USERNAME: String = "car_username"
    const val KEY_SESSION_NAME: String = "session_name"
    const val KEY_CUSTOM_JSON: String = "custom_json"
    const val KEY_CAR_LOT_ID: String = "car_lot_id"
    const val KEY_CAR_PLAY_LIST: String = "car_play_list"
    const val KEY_DRIVER_SIDE: String = "driver_side"

    private val scopeJob: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + scopeJob + CoroutineErrorHandlers.exceptionHandler

    private val lock = Any()
    private val TAG: String = UploadManager::class.java.simpleName

    /**
     * Exposes the object itself for Java callers as UploadManager.getInstance().
     */
    @JvmStatic
    val instance: UploadManager = this

    private val statesMap by lazy { ConcurrentHashMap<String, UploadState>() }

    /**
     * state callback, a call of `stateCallback.onReceiveStates`
     * is done only when [.onChanged] changes.
     */
    private val statesCallbacks: CopyOnWriteArrayList<StatesCallback> =
        CopyOnWriteArrayList<StatesCallback>()

    /**
     * Maps live-data states for a unique upload key.
     */
    private val liveDataMap by lazy { ConcurrentHashMap<String, MutableLiveData<UploadState>>() }

    /**
     * Upload [ProgressesCallback] listeners
     */
    private val progressesCallbacks by lazy { CopyOnWriteArrayList<ProgressesCallback>() }

    /**
     * Ids of work whose state was set by the upload manager while the work was not finished.
     */
    val enqueuedIds: MutableSet<String> by lazy {
        Collections.synchronizedSet<String>(
            HashSet<String>()
        )
    }

    private val stateEventSource: MutableLiveData<Pair<UUID, UploadState>> by lazy { MutableLiveData() }

    /**
     * This runs when the object is first used and blocks that thread on WorkManager. It re-adopts
     * unfinished session work and starts observing it. onChanged needs statesMap, the callback
     * lists, liveDataMap, enqueuedIds, stateEventSource and scopeJob, which are all declared
     * above. Moving this block above them would use uninitialized fields.
     */
    init {
        try {
            if (instance.getContext() != null) {
                val mgr = instance.getWorkManager()
                val future = mgr.getWorkInfosByTag(TAG_SESSION)
                instance.onChanged(future.get())
            }
        } catch (e: InterruptedException) {
            DLog.error(TAG, e.message)
            e.printStackTrace()
        } catch (e: ExecutionException) {
            DLog.error(TAG, e.message)
            e.printStackTrace()
        }
    }

    private val customJsonMap: ConcurrentHashMap<String, JSONObject> by lazy { ConcurrentHashMap() }

    private fun buildConstraints(shareData: Data): Constraints {
        // Defaults to false, so any connected network is allowed unless unmetered is requested.
        val logNetworkConstraint = shareData.getBoolean(KEY_REQUIRE_UNMETERED, false) // by default wifi false
        val constraints = Constraints.Builder().setRequiredNetworkType(
            if (logNetworkConstraint) NetworkType.UNMETERED else NetworkType.CONNECTED
        ).build()
        return constraints
    }

    /**
     * Choose the policy to enqueue the unique session work with, given the unfinished work
     * tagged with `key`.
     *
     * @param key     tag of the work
     * @param hashKey hash key of the input data of the new work
     * @return policy for the new work
     */
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun resolveWorkPolicy(key: String, hashKey: String): ExistingWorkPolicy {
        // Only the first unfinished work is considered. Every session upload is enqueued under the
        // single unique name TAG_SESSION, so the policy affects the whole session chain, not just
        // this key.
        val info = getWorkByTag(key).filter { !it.state.isFinished }.firstOrNull()
        if (info != null) {
            if (info.state != WorkInfo.State.BLOCKED) {
                // The unfinished work was built from different input data, so REPLACE cancels the
                // existing unique chain and runs the new request instead.
                if (!hasTag(info, hashKey)) {
                    return ExistingWorkPolicy.REPLACE
                }
                // The same input is already pending and the manager has not marked it, so KEEP
                // drops the duplicate request.
                if (!enqueuedIds.contains(info.id.toString())) {
                    return ExistingWorkPolicy.KEEP
                }
            }
            // BLOCKED work, or work the manager has marked as cancelled or failed, is appended to.
            // APPEND_OR_REPLACE starts a new chain if the existing one has already failed or been
            // cancelled.
            return ExistingWorkPolicy.APPEND_OR_REPLACE
        }
        return ExistingWorkPolicy.APPEND_OR_REPLACE
    }

    /**
     * Create a work request for a session upload.
     *
     * @param shareData input data for upload
     * @param key       upload key to tag the work with. When `null` the path of the input data is used
     * @return work request for this session
     */
    private fun buildWorkRequest(shareData: Data, key: String?): OneTimeWorkRequest {
        // This is the same value as keyOf, so identical input data gives the same tag and
        // resolveWorkPolicy can detect a repeated enqueue. Different data can still share a hash.
        val hashKey = shareData.hashCode().toString()
        val builder = OneTimeWorkRequest.Builder(SessionWorker::class.java)
            .setInputData(shareData)
            .setConstraints(buildConstraints(shareData))
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                WorkRequest.MIN_BACKOFF_MILLIS,
                TimeUnit.MILLISECONDS
            )
            .setInitialDelay(0, TimeUnit.SECONDS)
            .addTag(hashKey)
            .addTag(TAG_SESSION)
        // The upload key must start with the file separator to be found by dispatchWorkInfo and
        // onChanged.
        if (key == null) {
            val path = shareData.getString(KEY_PATH)
            if (path != null) {
                builder.addTag(path)
            }
        } else {
            builder.addTag(key)
        }
        val customTag = shareData.getString(KEY_CUSTOM_TAG)
        if (null != customTag) {
            builder.addTag(customTag)
        }
        return builder.build()
    }

    /**
     * Create a work request for a session upload and enqueue it.
     *
     * @param shareData input data for upload
     * @param key       upload key to tag the work with
     * @return work request for this session
     */
    @Throws(ExecutionException::class, InterruptedException::class)
    private fun buildWorkRequestAndEnqueue(shareData: Data, key: String): WorkRequest {
        val workRequest = buildWorkRequest(shareData, key)
        return enqueueWork(workRequest, shareData, key)
    }

    /**
     * Enqueue a work request to upload
     * @param workRequest work request to enqueue
     * @param shareData input data of the work
     * @param key upload key the work is tagged with
     * @return work request just enqueued.
     */
    @Throws(ExecutionException::class, InterruptedException::class)
    private fun enqueueWork(
        workRequest: OneTimeWorkRequest,
        shareData: Data,
        key: String
    ): WorkRequest {
        val hashKey = keyOf(shareData)
        val policy = resolveWorkPolicy(key, hashKey)
        // Observers are registered before enqueuing, so no state change of this request is missed.
        // A request dropped by KEEP never runs, so it is not observed.
        if (policy != ExistingWorkPolicy.KEEP) observeWork(workRequest.getId())
        val mgr = getWorkManager()
        awaitFuture(
            mgr.enqueueUniqueWork(
                TAG_SESSION,
                policy,
                workRequest
            ).getResult()
        )
        return workRequest
    }

    private fun <T> awaitFuture(future: ListenableFuture<T>): T {
        // Blocks the calling thread until the future completes. The lock lets only one such wait
        // run at a time, but the policy lookup and the enqueue in enqueueWork take it separately,
        // not as one step.
        synchronized(lock) {
            return future.get()
        }
    }

    /**
     * Chain two or more work request, one after another. ie r1 r2 r3 ...
     *
     * @param workRequests
     * @return list of chained work request
     */
    @Throws(ExecutionException::class, InterruptedException::class)
    private fun enqueueChain(workRequests: List<OneTimeWorkRequest>): List<OneTimeWorkRequest> {
        // An empty list enqueues nothing and is returned unchanged.
        if (workRequests.isNotEmpty()) {
            val mgr = getWorkManager()
            // REPLACE cancels all pending session work under TAG_SESSION, including uploads
            // enqueued one by one, before this chain starts.
            var prev = mgr.beginUniqueWork(
                TAG_SESSION,
                ExistingWorkPolicy.REPLACE,
                workRequests[0]
            )
            if (workRequests.size > 1) {
                // Each request starts only after the previous one succeeds. In WorkManager, a
                // failure or cancel of one request also fails or cancels the requests after it.
                for (i in 1 until workRequests.size) {
                    prev = prev.then(workRequests[i])
                }
            }
            prev.enqueue()
        }
        return workRequests
    }

    /**
     * Dispatch the state of a work to the listeners of its upload key, and its result
     * once the work has succeeded or failed.
     *
     * @param workInfo work to dispatch. Nothing happens if it is `null`
     */
    @JvmStatic
    fun dispatchWorkInfo(workInfo: WorkInfo?) {
        if (workInfo == null) return
        // The upload key is the first tag starting with the file separator, which is the absolute
        // path added in buildWorkRequest. Work without such a tag is ignored entirely.
        val uploadKey = workInfo.tags.firstOrNull { it.startsWith(File.separatorChar) } ?: return
        // Ids marked by the manager keep the CANCELLED or FAILED state it set, so later
        // WorkManager reports such as RUNNING do not overwrite it. The result is still handled
        // below.
        if (!enqueuedIds.contains(workInfo.id.toString())) {
            val state = SessionShare.toUploadState(workInfo)
            applyState(
                uploadKey,
                state,
                if (!state.isFinished) workInfo.progress.getInt(KEY_PROGRESS, NO_PROGRESS) else NO_PROGRESS
            )
        }
        // States callbacks are one-shot. Each receives a copy of statesMap once and is then
        // dropped, so it must be added again to hear about later changes.
        synchronized(statesCallbacks) {
            for (listener in statesCallbacks) {
                listener.onReceiveStates(HashMap(statesMap))
            }
            statesCallbacks.clear()
        }
        handleWorkResult(uploadKey, workInfo)
    }

    /**
     * Marks unfinished work and posts its new state to the state event source.
     */
    private fun postWorkState(workInfo: WorkInfo, state: UploadState = UploadState.CANCELLED) {
        // Only unfinished work is marked. The mark is cleared in observeWork once cancelled work
        // has finished.
        if (isNotFinished(workInfo.state)) {
            enqueuedIds.add(workInfo.id.toString())
            // Without active observers nothing is posted. The forever observer registered in
            // observeWork counts as active.
            if (stateEventSource.hasActiveObservers()) {
                stateEventSource.postValue(Pair(workInfo.id, state))
            }
        }
    }

    private fun notifyProgress(callbackKey: String?, progress: Int) {
        if (null == callbackKey) return
        try {
            for (callback in progressesCallbacks) {
                callback.onProgress(callbackKey, progress)
            }
        } catch (e: java.lang.Exception) {
            DLog.e(TAG, e.message)
        }
    }

    private fun notifyError(callbackKey: String?, errorCode: Int, errorMessage: String) {
        if (null == callbackKey) return
        try {
            for (callback in progressesCallbacks) {
                if (callback is ProgressesCallback2) {
                    callback.onError(callbackKey, errorCode, errorMessage)
                } else {
                    callback.onError(callbackKey, errorMessage)
                }
            }
        } catch (e: java.lang.Exception) {
            DLog.error(TAG, e.message)
        }
    }

    private fun handleWorkResult(fileData: String, workInfo: WorkInfo) {
        when (workInfo.getState()) {
            WorkInfo.State.SUCCEEDED -> {
                val outputData = workInfo.getOutputData()
                // A missing flag counts as success. A worker can still end SUCCEEDED and report a
                // failure through RESULT_SUCCESS set to false.
                val success = outputData.getBoolean(RESULT_SUCCESS, true)
                if (success) {
                    val fyuseID = outputData.getString(RESULT_FYUSE_ID)
                    val sessionID = outputData.getString(RESULT_SESSION_ID)
                    notifySuccess(fileData, fyuseID, sessionID)
                } else {
                    val message = outputData.getString(RESULT_FAILURE)
                    // A failure without a code is reported as ERROR_CODE_501.
                    val errorCode = outputData.getInt(RESULT_ERROR_CODE, ERROR_CODE_501)
                    notifyError(fileData, errorCode, message ?: UNKNOWN_FAILURE)
                }
            }

            WorkInfo.State.FAILED -> {
                val outputData = workInfo.getOutputData()
                val failureMessage = outputData.getString(RESULT_FAILURE)
                val errorCode = outputData.getInt(RESULT_ERROR_CODE, ERROR_CODE_501)
                this@UploadManager.notifyError(fileData, errorCode, failureMessage ?: UNKNOWN_FAILURE)
            }

            else -> {}
        }
    }

    /**
     * Progress goes out first, then statesMap is updated, so getState and isUploadActive already
     * see the new state when live data and state callbacks fire.
     */
    private fun applyState(uploadKey: String, newState: UploadState, progress: Int = NO_PROGRESS) {
        // Negative progress, such as NO_PROGRESS, is never reported.
        if (progress >= 0) reportProgress(uploadKey, progress)
        statesMap[uploadKey] = newState
        postStateLiveData(uploadKey, newState)
        notifyStateChange(uploadKey, newState)
    }

    /**
     * Register observers from WorkManager for the work with the given id, to dispatch its
     * states and results.
     *
     * @param uuid id of the work to observe
     */
    private fun observeWork(uuid: UUID) {
        val workLiveData = getWorkManager().getWorkInfoByIdLiveData(uuid)
        // This removes itself when the work finishes, but still dispatches that final state so the
        // result reaches the listeners.
        lateinit var stateObserver: Observer<Pair<UUID, UploadState>>
        val observer = object : Observer<WorkInfo?> {
            override fun onChanged(workInfo: WorkInfo?) {
                if (workInfo != null && workInfo.state.isFinished) {
                    workLiveData.removeObserver(this)
                    stateEventSourceLiveData.removeObserver(stateObserver)
                }
                dispatchWorkInfo(workInfo)
            }
        }
        // Reacts only to events for this uuid and unregisters after the first one. On CANCELLED it
        // stops dispatching this work, and a watcher instead clears the mark once the work
        // finishes.
        stateObserver = object : Observer<Pair<UUID, UploadState>> {
            override fun onChanged(value: Pair<UUID, UploadState>) {
                if (uuid == value.first) {
                    if (value.second == UploadState.CANCELLED) {
                        workLiveData.removeObserver(observer)
                        // the id stays marked until the cancelled work has finished
                        workLiveData.observeForever(object : Observer<WorkInfo?> {
                            override fun onChanged(workInfo: WorkInfo?) {
                                if (workInfo != null && workInfo.state.isFinished) {
                                    workLiveData.removeObserver(this)
                                    enqueuedIds.remove(workInfo.id.toString())
                                }
                            }
                        })
                    }
                    stateEventSourceLiveData.removeObserver(this)
                }
            }
        }
        // observeForever must be called on the main thread. Registration is therefore
        // asynchronous, and LiveData replays the current value on attach, so changes made before
        // it runs are not lost.
        launch(Dispatchers.Main) {
            stateEventSourceLiveData.observeForever(stateObserver)
            workLiveData.observeForever(observer)
        }
    }

    private fun isNotFinished(state: WorkInfo.State): Boolean {
        return !state.isFinished
    }

    private fun hasTag(workInfo: WorkInfo, hashKey: String): Boolean {
        return workInfo.getTags().contains(hashKey)
    }

    @Throws(ExecutionException::class, InterruptedException::class)
    private fun buildAndEnqueue(shareData: Data, key: String): WorkRequest {
        return enqueueWork(buildWorkRequest(shareData, key), shareData, key)
    }

    /**
     * Compute a key for the input data of a session, that is the hash code of the data.
     *
     * @param shareData input data for the work manager
     * @return a key for the session share, to query the WorkManager
     */
    @JvmStatic
    fun keyOf(shareData: Data): String {
        return shareData.hashCode().toString()
    }

    private fun reportProgress(uploadKey: String, progress: Int) {
        notifyProgress(uploadKey, progress)
    }

    /**
     * Create, observe and enqueue chained work requests for the given session shares.
     * Shares without input data are skipped.
     *
     * @param sessionShares session shares to upload
     * @return enqueued work requests, or `null` if there is nothing to enqueue or enqueuing failed
     */
    @JvmStatic
    fun enqueueShares(sessionShares: List<SessionShare?>?): List<WorkRequest>? {
        if (sessionShares == null || sessionShares.isEmpty()) {
            return null
        }
        val workRequests = ArrayList<OneTimeWorkRequest>()
        // Null shares and shares without input data are skipped. Data without a path is logged and
        // skipped, so if every share is skipped the result is an empty list and nothing is
        // enqueued.
        for (data in sessionShares.mapNotNull { it?.inputData }) {
            val path = data.getString(KEY_PATH)
            if (path != null) {
                val workRequest = buildWorkRequest(data, path)
                workRequests.add(workRequest)
                // Each request is observed before the chain is enqueued.
                observeWork(workRequest.id)
                continue
            }
            DLog.error(TAG, "Key can not be null")
        }
        try {
            return enqueueChain(workRequests)
        } catch (e: InterruptedException) {
            DLog.error(TAG, e.message)
            e.printStackTrace()
        } catch (e: ExecutionException) {
            DLog.error(TAG, e.message)
            e.printStackTrace()
        }
        return null
    }

    @Synchronized
    private fun postStateLiveData(uploadKey: String, newState: UploadState) {
        val liveData = getOrCreateLiveData(uploadKey)
        if (liveData.hasActiveObservers()) {
            liveData.postValue(newState)
        }
    }

    private fun getFinishedFor(): Boolean {
        return false
    }

    @Synchronized
    private fun getOrCreateLiveData(uploadKey: String): MutableLiveData<UploadState> {
        var liveData = liveDataMap[uploadKey]
        if (null == liveData) {
            liveData = MutableLiveData()
            liveDataMap[uploadKey] = liveData
        }
        return liveData
    }

    private fun isRetryAllowed(): Boolean {
        return false
    }

    @Throws(ExecutionException::class, InterruptedException::class)
    private fun getWorkByTag(tag: String): Set<WorkInfo> {
        return awaitFuture(getWorkManager().getWorkInfosByTag(tag)).toSet()
    }

    fun getWorkInfo(workRequest: WorkRequest): WorkInfo? {
        try {
            // Blocks until WorkManager answers, then pushes the current state to listeners
            // immediately.
            val map = getWorkInfoById(workRequest.getId())
            dispatchWorkInfo(map)
            return map
        } catch (e: ExecutionException) {
            DLog.warn(TAG, e.message)
        } catch (e: InterruptedException) {
            DLog.warn(TAG, e.message)
        }
        return null
    }

    fun cancelAllWork() {
        launch {
            val manager = getWorkManager()
            // Cancels every session upload, not just one key. It runs on the IO scope, so this
            // returns before the cancel is issued.
            manager.cancelAllWorkByTag(TAG_SESSION)
        }
    }

    /**
     * Observe once the upload states of a set of work tagged with a string
     *
     * @param lifecycleOwner lifecycle owner
     * @param customTag      custom tag of input data
     * @param callback       callback of upload states for all tagged work request
     */
    fun observeTag(
        lifecycleOwner: LifecycleOwner,
        customTag: String,
        callback: Observer<Map<String, UploadState>>
    ) {
        val liveData = MutableLiveData<Map<String, UploadState>>()
        liveData.observe(lifecycleOwner, callback)
        val manager = getWorkManager()
        // File separators are removed from the custom tag before querying. The callback gets a
        // single snapshot keyed by upload key, after which the source observer removes itself.
        val source = manager.getWorkInfosByTagLiveData(Regex(File.separator).replace(customTag, ""))
        source.observe(
            lifecycleOwner,
            object : Observer<List<WorkInfo>?> {
                override fun onChanged(data: List<WorkInfo>?) {
                    source.removeObserver(this)
                    if (null == data) return
                    val maps: MutableMap<String, UploadState> = HashMap()
                    for (info in data) {
                        val realTag =
                            info.getTags().firstOrNull { it.startsWith(File.separatorChar) }
                        if (realTag != null) {
                            val state = SessionShare.toUploadState(info)
                            maps[realTag] = state
                        }
                    }
                    liveData.postValue(maps)
                }
            }
        )
    }

    /**
     * Immediately cancel a session upload
     *
     * @param sessionShare session share to cancel
     */
    fun cancelShare(sessionShare: SessionShare) {
        val uploadKey = sessionShare.uploadKey
        if (uploadKey != null) {
            cancelUpload(uploadKey)
        }
    }

    /**
     * Add a states callback ot the observe the upload states of all session uploads
     *
     * @param statesCallback the callback to add
     */
    fun addStatesCallback(statesCallback: StatesCallback) {
        // When states are already known, they are delivered once on the main thread and the
        // callback is not kept. Otherwise it waits for the next dispatch.
        if (!statesMap.isEmpty()) {
            launch(Dispatchers.Main) {
                statesCallback.onReceiveStates(HashMap(statesMap))
            }
        } else {
            synchronized(statesCallbacks) {
                if (!statesCallbacks.contains(statesCallback)) {
                    statesCallbacks.add(statesCallback)
                }
            }
        }
    }

    /**
     * Cancel an upload, given a path of the file to be uploaded
     *
     * @param uploadKey upload key (session id)
     */
    fun cancelUpload(uploadKey: String) {
        // This runs on the IO scope because setState waits on WorkManager futures. It only marks
        // the key and its unfinished work as CANCELLED.
        launch {
            setState(uploadKey)
        }
    }

    /**
     * Remove an already registered state observer, that is for progresses and states listen on.
     *
     * @param uploadKey file-path to look for
     * @param observer observer to remove. Nothing happens if observer is `null`
     */
    @Synchronized
    fun removeStateObserver(uploadKey: String?, observer: Observer<UploadState>?) {
        if (null == observer || null == uploadKey) return
        // This creates an empty live data for a key never observed, which is harmless.
        val liveData: MutableLiveData<UploadState> = getOrCreateLiveData(uploadKey)
        liveData.removeObserver(observer)
    }

    /**
     * Set the upload state of an upload key and of its unfinished work.
     *
     * @param uploadKey upload key
     * @param state new state
     */
    fun setState(uploadKey: String, state: UploadState = UploadState.CANCELLED) {
        try {
            // for states listener
            applyState(uploadKey, state, NO_PROGRESS)
            // now set the states from work manager
            val liveDataList = getWorkByTag(uploadKey)
            // Finished work keeps its final state and is never marked.
            liveDataList
                .filter { !it.state.isFinished } /// unfinished jobs
                .forEach { postWorkState(it, state) }
        } catch (e: Exception) {
            DLog.warn(TAG, e.message)
        }
    }

    fun putCustomValue(path: String, key: String, value: Any?) {
    }

    @VisibleForTesting
    fun notifySuccess(callbackKey: String?, fyuseID: String?, sessionID: String?) {
        if (null == callbackKey) return
        try {
            for (callback in progressesCallbacks) {
                callback.onSuccess(callbackKey, fyuseID, sessionID)
            }
        } catch (e: java.lang.Exception) {
            DLog.error(TAG, e.message)
        }
    }

    /**
     * Observe the upload state of an upload key.
     *
     * @param uploadKey      uploadKey to listener on
     * @param getLatestValue Whether to get the latest value immediately
     * @param observer       the callback to be invoked with notifications to it
     */
    @Synchronized
    fun observeState(
        uploadKey: String?,
        getLatestValue: Boolean,
        observer: Observer<UploadState>?
    ) {
        if (null == observer || null == uploadKey) return
        val liveData: MutableLiveData<UploadState> = getOrCreateLiveData(uploadKey)
        // getOrCreateLiveData runs under the object lock, while registration happens later on the
        // main thread.
        launch(Dispatchers.Main) {
            liveData.observeForever(observer)
            if (getLatestValue) {
                // postValue reaches every observer of this key, not only the new one. Nothing is
                // posted when the key has no known state.
                statesMap[uploadKey]?.let { state -> liveData.postValue(state) }
            }
        }
    }

    /**
     * Add a progress callback to observe upload progresses.
     *
     * @param callback the callback to add
     * @return `true` if added, `false` otherwise
     */
    fun addProgressCallback(callback: ProgressesCallback): Boolean {
        // A callback already registered is not added twice.
        if (!progressesCallbacks.contains(callback)) {
            progressesCallbacks.add(callback)
            return true
        }
        return false
    }

    fun isUploading(file: File?): Boolean {
        if (null != file) {
            // The upload key checked is the absolute path of the session directory of the file.
            val sessionDir = file.getSessionDir()
            return isUploadActive(sessionDir.absolutePath)
        }
        return false
    }

    @Throws(ExecutionException::class, InterruptedException::class)
    fun getWorkInfoById(uuid: UUID): WorkInfo? {
        return getWorkManager().getWorkInfoById(uuid).get()
    }

    /**
     * Returns all work tagged with [TAG_SESSION].
     */
    fun getSessionWork(): Set<WorkInfo> {
        return getWorkByTag(TAG_SESSION)
    }

    /**
     * Mark the upload of a session share as failed.
     *
     * @param sessionShare session share whose upload has failed
     */
    fun failShare(sessionShare: SessionShare) {
        val uploadKey = sessionShare.uploadKey
        if (uploadKey != null) {
            launch {
                failUpload(uploadKey)
            }
        }
    }

    /**
     * Remove a callback registered with [.addStatesCallback].
     * The callback is also removed once it has received the states.
     *
     * @param callback callback that was previously registered with [.addStatesCallback]
     */
    fun removeStatesCallback(callback: StatesCallback) {
        synchronized(statesCallbacks) {
            statesCallbacks.remove(callback)
        }
    }

    /**
     * Mark a session work as failed in work manager, upload manager then
     * will report failures of current session work to its listeners.
     *
     * @param uploadKey of the broken session.
     */
    fun failUpload(uploadKey: String) {
        setState(uploadKey, UploadState.FAILED)
    }

    @VisibleForTesting
    fun notifyStateChange(callbackKey: String?, state: UploadState?) {
        if (null == callbackKey || null == state) return
        try {
            for (callback in progressesCallbacks) {
                callback.onStateChange(callbackKey, state)
            }
        } catch (e: java.lang.Exception) {
            DLog.error(TAG, e.message)
        }
    }

    fun updateCustomValue(path: String, key: String, value: Any?) {
    }

    override fun onChanged(workInfos: List<WorkInfo>) {
        for (info in workInfos) {
            val uploadKey =
                info.tags.firstOrNull { it.startsWith(File.separatorChar) }
            if (uploadKey != null) {
                // Finished work left over from earlier runs is not adopted, and only running or
                // pending work is observed again.
                if (isNotFinished(info.state)) { /// this is running work
                    val state = SessionShare.toUploadState(info)
                    applyState(uploadKey, state, info.progress.getInt(KEY_PROGRESS, NO_PROGRESS))
                    observeWork(info.id) /// observe this workId
                }
            }
        }
        synchronized(statesCallbacks) {
            for (listener in statesCallbacks) {
                listener.onReceiveStates(HashMap(statesMap))
            }
            statesCallbacks.clear()
        }
    }

    /**
     * Remove an upload progress callback previously registered with
     * [.addProgressCallback]
     *
     * @param callback the callback to remove
     * @return `true` if removed, `false` otherwise
     */
    fun removeProgressCallback(callback: ProgressesCallback): Boolean {
        return progressesCallbacks.remove(callback)
    }

    /**
     * Create and enqueue a work request for the given input data.
     *
     * @param shareData input data for upload
     * @param key       upload key to tag the work with
     * @return info of the enqueued work, or `null` on failure
     */
    fun enqueueShare(shareData: Data, key: String): WorkInfo? {
        try {
            return getWorkInfo(buildWorkRequestAndEnqueue(shareData, key))
        } catch (e: ExecutionException) {
            DLog.warn(TAG, e.message)
        } catch (e: InterruptedException) {
            DLog.warn(TAG, e.message)
        }
        return null
    }

    /**
     * Unfinished work tagged with [TAG_SESSION].
     */
    val statesList: Set<WorkInfo>
        get() = getSessionWork().filter { !it.state.isFinished }.toSet()

    fun getCustomJson(path: String): JSONObject? {
        return null
    }

    /**
     * This returns `null` if the state of the given `path` is unknown.
     *
     * @param path file path to upload
     * @return upload states
     */
    fun getState(path: String): UploadState? {
        return statesMap[path]
    }

    /**
     * Returns the unfinished work tagged with `key`, if its upload is active.
     *
     * @param key upload key
     * @return active work, `null` otherwise
     */
    fun findActiveWork(key: String): WorkInfo? {
        // This relies on statesMap, so work is returned only after the manager has recorded an
        // unfinished state for the key.
        if (isUploadActive(key)) {
            try {
                return getWorkByTag(key).firstOrNull {
                    isNotFinished(it.state) && it.tags.contains(key)
                }
            } catch (e: ExecutionException) {
                DLog.warn(TAG, e.message)
            } catch (e: InterruptedException) {
                DLog.warn(TAG, e.message)
            }
        }
        return null
    }

    val stateEventSourceLiveData: LiveData<Pair<UUID, UploadState>>
        get() = stateEventSource

    fun getActiveWorkId(key: String): UUID? {
        return findActiveWork(key)?.id
    }

    /**
     * The current [Context] for session share, from [FyuseSDK.getContext].
     * `null` if it is not available.
     */
    fun getContext(): Context? {
        var context: Context? = null
        try {
            // Any failure to get the context is treated as no context.
            context = FyuseSDK.getContext()
        } catch (ignored: Exception) {
        }
        return context
    }

    /**
     * Check if there is any active upload given a upload id
     *
     * @param uploadKey upload id
     * @return `true` if uploading, `false` otherwise
     */
    fun isUploadActive(uploadKey: String): Boolean {
        val state = statesMap[uploadKey]
        // An unknown key counts as not uploading.
        return state != null && state.isNotFinished
    }

    fun getWorkManager(): WorkManager {
        val context = getContext()
        if (context != null) {
            return WorkManager.getInstance(context)
        }
        // Without a context, WorkManager must already have been initialized.
        return WorkManager.getInstance()
    }
}
