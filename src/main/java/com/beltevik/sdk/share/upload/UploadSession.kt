/*
 * Drives one upload of a fyuse session through the UploadStep state machine, polled every 50 ms by
 * uploadLoop until a finished step is reached. runCurrentStep starts the work for each step, and
 * network callbacks move the state on through goToNextStep or advanceTo, which set `flag` so the
 * next tick runs the new step. Upload stages are handled by processChunkQueue instead, which feeds
 * ChunkUploads from uploadQueue into uploadingQueue while pool slots are free. Chunk callbacks
 * update byte counts, progress and failures. Errors either wait for a timed retry (preFail) or end
 * the session at once (fail), and after the loop the listener is notified on Main, statistics are
 * reported and cleanup cancels the scope.
 */
package com.beltevik.sdk.share.upload

import android.net.Uri
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.internal.AuthManager
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.common.network.NetworkManager
import com.beltevik.sdk.common.network.Response
import com.beltevik.sdk.common.network.ResponseCallback
import com.beltevik.sdk.share.ShareCallback
import com.beltevik.sdk.share.SimpleShareListener
import com.beltevik.sdk.share.exception.ConnectionException
import com.beltevik.sdk.share.exception.CorruptFyuseException
import com.beltevik.sdk.share.exception.ErrorCodedException
import com.beltevik.sdk.share.exception.FyuseAlreadyUploadingException
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.share.model.FyuseSnapshot
import com.beltevik.sdk.share.model.ShareItem
import com.beltevik.sdk.share.model.ShareListener
import com.beltevik.sdk.share.model.ShareUtils
import com.beltevik.sdk.share.request.ShareRequests
import com.beltevik.sdk.share.util.AtomicEnumRef
import com.beltevik.sdk.share.util.isMeaningful
import com.beltevik.sdk.share.util.isNonBlank
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.EnumSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Uploads a fyuse's files, tags and group snapshot data, advancing through [UploadStep]s until it exits.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
open class UploadSession(
    uri: Uri,
    val shareListener: SimpleShareListener? = null,
    mainFyuseId: String?,
    remoteSessionUid: String?,
    val customIdentifier: String?,
    private val groupSnapshots: List<ShareItem>?,
    private val deletedGroupSnapshots: List<ShareItem>?,
    private val fyuseAssociation: List<FyuseSnapshot>?,
    private val fyusesToBeDeleted: List<String>?,
    tagsJson: String?,
    thetaTagsJson: String?,
    sphericalImageFile: File?,
    private val fileTags: Collection<File>?,
    private val sessionName: String?,
    private val customJson: String?
) : UploadListener, CoroutineScope {

    companion object {
        private val TAG = UploadSession::class.java.simpleName
        fun tag(): String = TAG

        /**
         * Retry ceiling for network steps (those flagged STATE_TWO): canRetry allows another
         * attempt while retryCount is below 7.
         */
        private const val FETCH_RETRY_LIMIT = 7
        /**
         * isRetryDue waits retryAttempt * 5000 / 3 + 5000 ms after the last error, using Long
         * division: attempt 0 waits 5000 ms, attempt 1 waits 6666 ms, attempt 3 waits 10000 ms.
         */
        private const val RETRY_BASE_DELAY_MS = 5_000L

        /**
         * Retry ceiling for steps that are not network steps: 3, or 0 (no retries) when the config
         * boolean is true. It is read once, when the companion is initialised.
         */
        private val retryLimit = if (!FyuseSDK.getConfig().getBoolean("b1bd9d888e2fb65b72f5df9cd9b50b31", false)) 3 else 0
        /**
         * hasHeartbeat allows 300 s of silence while uploadProgress is below HEARTBEAT_LEVEL_LIMIT
         * and 60 s from then on. Essential mode sets uploadProgress to 20 at start, so it gets the
         * 60 s window from the beginning.
         */
        private const val LONG_HEARTBEAT_MS = 300_000L
        private const val SHORT_HEARTBEAT_MS = 60_000L
        const val HEARTBEAT_LEVEL_LIMIT = 20

        // Share of the overall progress taken by slice bytes and by other file bytes
        private const val S_PROGRESS_WEIGHT = 50
        /**
         * updateProgress scales non-slice bytes to at most 30 points and slice bytes to at most 50
         * points, and adds both to uploadProgress.
         */
        private const val R_PROGRESS_WEIGHT = 30

        /**
         * Bit flags stored in UploadStep.type and tested by hasFlag: 1 marks a wait step that
         * reruns every tick, 2 a network step with the larger retry limit, 4 an upload stage
         * driven by processChunkQueue.
         */
        const val STATE_ONE = 1
        const val STATE_TWO = 2
        const val STATE_FOUR = 4
        /**
         * Error codes passed to fail, exitWithError and exitWithFatalException, reported to the
         * server by sendErrorReport or sendErrorCode, and handed to the listener.
         */
        const val ERROR_CODE_5 = 5
        const val ERROR_CODE_6 = 6
        const val ERROR_CODE_10 = 10
        const val ERROR_CODE_21 = 21
        const val ERROR_CODE_22 = 22
        const val ERROR_CODE_27 = 27
        const val ERROR_CODE_28 = 28

        const val ERROR_CODE_100 = 100
        const val ERROR_CODE_101 = 101
        const val ERROR_CODE_105 = 105
        const val ERROR_CODE_106 = 106
        const val ERROR_CODE_107 = 107
        const val ERROR_CODE_119 = 119
        const val ERROR_CODE_120 = 120
        const val ERROR_CODE_121 = 121
        const val ERROR_CODE_122 = 122
        const val ERROR_CODE_123 = 123
        const val ERROR_CODE_124 = 124
        const val ERROR_CODE_125 = 125
        const val ERROR_CODE_126 = 126
        const val ERROR_CODE_127 = 127
        const val ERROR_CODE_114 = 114
        const val ERROR_CODE_115 = 115
        const val ERROR_CODE_116 = 116
        const val ERROR_CODE_117 = 117
        const val ERROR_CODE_130 = 130
        const val ERROR_CODE_140 = 140
        const val ERROR_CODE_141 = 141
        const val ERROR_CODE_142 = 142
        const val ERROR_CODE_144 = 144
        const val ERROR_CODE_146 = 146
        const val ERROR_CODE_150 = 150
        const val ERROR_CODE_151 = 151
        const val ERROR_CODE_152 = 152
        const val ERROR_CODE_160 = 160
        const val ERROR_CODE_161 = 161
        const val ERROR_CODE_162 = 162
        const val ERROR_CODE_200 = 200
        const val ERROR_CODE_201 = 201
        const val ERROR_CODE_202 = 202
        const val ERROR_CODE_203 = 203
        const val ERROR_CODE_204 = 204
        const val ERROR_CODE_205 = 205
        const val ERROR_CODE_206 = 206
        const val ERROR_CODE_212 = 212
        const val ERROR_CODE_213 = 213
        const val ERROR_CODE_216 = 216
        const val ERROR_CODE_217 = 217
        const val ERROR_CODE_219 = 219
        const val ERROR_CODE_220 = 220
        const val ERROR_CODE_221 = 221
        const val ERROR_CODE_222 = 222
        const val ERROR_CODE_223 = 223
        const val ERROR_CODE_224 = 224
        const val ERROR_CODE_250 = 250
        const val ERROR_CODE_251 = 251
        const val ERROR_CODE_252 = 252
        const val ERROR_CODE_253 = 253
        const val ERROR_CODE_254 = 254
        const val ERROR_CODE_255 = 255
        const val ERROR_CODE_256 = 256
        const val ERROR_CODE_257 = 257
        const val ERROR_CODE_258 = 258
        const val ERROR_CODE_259 = 259
        const val ERROR_CODE_260 = 260
        const val ERROR_CODE_261 = 261
        const val ERROR_CODE_262 = 262
        const val ERROR_CODE_263 = 263
        const val ERROR_CODE_265 = 265
        const val ERROR_CODE_266 = 266
        const val ERROR_CODE_267 = 267
        const val ERROR_CODE_268 = 268
        const val ERROR_CODE_269 = 269
        const val ERROR_CODE_270 = 270
        const val ERROR_CODE_271 = 271
        const val ERROR_CODE_272 = 272
        const val ERROR_CODE_273 = 273
        const val ERROR_CODE_274 = 274
        const val ERROR_CODE_275 = 275
        const val ERROR_CODE_276 = 276
        const val ERROR_CODE_277 = 277
        const val ERROR_CODE_278 = 278
        const val ERROR_CODE_300 = 300
        const val ERROR_CODE_301 = 301
        const val ERROR_CODE_302 = 302
        const val ERROR_CODE_303 = 303

        /**
         * Reported by errorCodeOrUnknown when errorCode is still 0, and used as the code of the
         * default exception.
         */
        const val UNKNOWN_ERROR_CODE = 999

        private const val ZERO_A = 0

        private const val ONE_A = 1

        private const val TWO_A = 2

        private const val FOUR_A = 4

        /**
         * Threshold for the server's "success" field: doneGroupSnapshot and
         * fetchGroupSnapshotSession treat only a value above it as success.
         */
        private const val ZERO_B = 0

        /**
         * JSON key read from the group session and group done responses.
         */
        const val SUCCESS = "success"
        const val UPLOADS_OFF = "UPLOADS_OFF"

    }

    val fileUri: Uri = uri
    /**
     * Local fyuse id. While it is null and group mode is off, processChunkQueue starts no chunks.
     * fetchGroupSnapshotSession fills it from the remote id when it is null.
     */
    var fyuseId: String? = mainFyuseId
    /**
     * Server-side session id. Once it is non-blank, isAlreadyUploaded is true and the group
     * session fetch is skipped. It is replaced by the "msg" value of the session response.
     */
    var remoteFyuseId: String? = remoteSessionUid
    /**
     * Tags JSON. onFileReady replaces the local absolute paths in it with server paths before it
     * is queued.
     */
    var tags: String? = tagsJson
    var thetaTags: String? = thetaTagsJson
    /**
     * Spherical image. queueEssentialFiles queues it, attachSphericalImage may replace it, and
     * onFileReady recognises its upload by file name.
     */
    var sphere: File? = sphericalImageFile

    /**
     * Base percentage added to byteProgress in onProgress. It also selects the heartbeat window.
     */
    var uploadProgress = 0
    private var lastNotifiedProgress = 0
    var sessionInfo: SessionInfo? = null
    /**
     * Set in the FetchSession step. It lets processChunkQueue run without fyuseId, routes empty
     * upload stages to the group session fetch, and loosens the condition in queueTags.
     */
    private var groupSnapshotMode = false
    private var retryCount = 0
    /**
     * Time of the error that is waiting for a retry. A non-zero value makes uploadLoop wait for
     * isRetryDue instead of running steps, and uploadLoop sets it back to 0 when the retry fires.
     */
    private var lastErrorTime = 0L
    var sessionPath: String? = null
    private var lastActivityTs = 0L
    /**
     * Percentage from bytes (0 to 80), recomputed by each updateProgress call.
     */
    var byteProgress = 0
    private var lastReportedProgress = 0
    /**
     * Confirmed slice bytes. Essential mode and FetchSession start it at 1.
     */
    private var uploadedBytesMain = 0L
    /**
     * Sum of queued slice lengths, used as the divisor for slice progress. Starting it at 1 keeps
     * that divisor above zero.
     */
    private var uploadedBytesChunks = 0L
    /**
     * Bytes of successfully uploaded non-slice chunks. It is added to in-flight bytes in
     * onStarted.
     */
    private var successfulBytesAfterDone = 0L

    // Monitoring stats
    private var averageSpeed = 0.0
    /**
     * Upload speed statistics, sampled in updateProgress and sent with the final report.
     */
    private var maxSpeed = 0.0
    private var samplesCount: Long = 0

    /**
     * Last error code. 0 means none was set.
     */
    private var errorCode = 0
    private var last: PendingFile? = null

    /**
     * Supervisor job: the failure of one child coroutine does not cancel its siblings. It is also
     * handed to every ChunkUpload, and cleanup cancels it.
     */
    private val parentJob: CompletableJob = SupervisorJob()
    /**
     * Returned by isEssentialMode unless a subclass overrides that method.
     */
    private val essentialMode = true
    private var exception: FyuseShareException = ErrorCodedException(UNKNOWN_ERROR_CODE, "unknown")
    /**
     * The step that was current when an error or cancel exit was taken. The final report uses it
     * in place of ExitWithError.
     */
    private var lastState: UploadStep = UploadStep.ExitWithError
    /**
     * Current step, held atomically because chunk and network callbacks change it from other
     * threads.
     */
    private val state = AtomicEnumRef(UploadStep.WaitForAuthentication)
    /**
     * Uploaded files other than the sphere. onFileReady compares their count with fileTags to know
     * when every file tag has a server path.
     */
    private val pendingFiles = ConcurrentLinkedQueue<PendingFile>()
    /**
     * Set by executeAnotherStep and cleared by uploadLoop just before runCurrentStep, so a step
     * that is not a wait step runs once per request.
     */
    private val flag = AtomicBoolean(false)
    /**
     * Set before the done call in DoneGroupSnapshot, so that DoneGroupSnapshotFallback does not
     * send the done request a second time.
     */
    private val groupModeTagsUploaded = AtomicBoolean(false)
    /**
     * Chunks that have been started. processChunkQueue removes them once they are done, and
     * isHealthy checks them.
     */
    val uploadingQueue = ConcurrentLinkedQueue<ChunkUpload>()
    /**
     * Chunks waiting for a free slot in uploadingQueue.
     */
    val uploadQueue = ConcurrentLinkedQueue<ChunkUpload>()
    private val findFlag = AtomicBoolean(false)
    val activeUploadCount = AtomicInteger(0)
    val uploadIndex = AtomicInteger(-1)
    /**
     * Returned by forceStop. It becomes the error message when the debug config flag is on.
     */
    val responseJson = JSONObject()

    /**
     * Byte total used as the divisor for non-slice progress. Its starting value comes from files
     * that exist at construction, counted chunks add to it, and onBytesSent subtracts from it.
     */
    var totalBytes = 0L

    val job: CompletableJob
        get() = parentJob

    /**
     * Coroutines launched from this session run on the IO dispatcher under parentJob, so
     * cancelling parentJob stops all of them. Uncaught errors go to the shared handler.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + parentJob + CoroutineErrorHandlers.exceptionHandler

    val step: UploadStep
        get() = state.getValue()

    /**
     * Set by queueEssentialFiles once the essential files are queued. After that, slice progress
     * is counted and the upload stage may end when both queues are empty.
     */
    var searchedRemote: Boolean
        get() {
            return findFlag.get()
        }
        set(value) {
            findFlag.set(value)
        }

    /**
     * Only files that exist at construction count toward totalBytes. Missing ones add nothing here
     * and are handled when they are queued.
     */
    init {
        resetActivity()
        sphere?.takeIf { it.exists() }?.let {
            totalBytes += it.length()
        }
        fileTags?.filter { it.exists() }?.forEach {
            totalBytes += it.length()
        }
        groupSnapshots?.filter { it.file.exists() }?.forEach {
            totalBytes += it.file.length()
        }
    }

    private fun isSessionKnown(): Boolean = isAlreadyUploaded()

    /**
     * Milliseconds since the last recorded activity. Chunk callbacks, retries and step changes all
     * reset that activity time.
     */
    private fun elapsedSinceActivity(): Long = System.currentTimeMillis() - lastActivityTs

    private fun groupDoneNotStarted(): Boolean = !groupModeTagsUploaded.get()

    private fun isUploadingStage(): Boolean = step.isUploadStage()

    private fun isWaitingStage(): Boolean = step.isWaitStep()

    /**
     * True while an error is waiting for its retry time.
     */
    private fun hasRetryDelay(): Boolean = lastErrorTime > 0L

    /**
     * Synchronized because uploadLoop and callbacks can both reach it. While either queue still
     * holds work, or before group mode or searchedRemote has been set, it recycles slots. Once
     * everything has drained in an upload stage, it moves to the next step. In group mode before
     * FetchGroupSnapshotSession, it goes to the session fetch or the after-done chunks instead.
     */
    @Synchronized
    private fun processChunkQueue() {
        if ((!groupSnapshotMode && !searchedRemote) || uploadQueue.isNotEmpty() || uploadingQueue.isNotEmpty()) {
            // Without a local id outside group mode, no chunk is started, and the stage waits.
            if (fyuseId == null && !groupSnapshotMode) {
                return
            }
            // Finished chunks are closed and removed so that their slots can be reused.
            uploadingQueue.filter { it.isDone() }.forEach { chunk ->
                uploadingQueue.remove(chunk)
                chunk.close()
            }
            // At most one chunk is started per tick. With ticks every 50 ms, that is at most 20
            // starts a second, up to the pool size from UploadScheduler.
            if (uploadingQueue.size < UploadScheduler.adjustPoolSize()) {
                uploadQueue.poll()?.let { nextChunk ->
                    uploadingQueue.offer(nextChunk)
                    nextChunk.start()
                }
            }
        } else if (isUploadingStage()) {
            if (groupSnapshotMode && step.isBefore(UploadStep.FetchGroupSnapshotSession)) {
                fetchOrPrepareAfterDone()
            } else {
                goToNextStep(true)
            }
        }
    }

    /**
     * Queues the sphere and group snapshot files, and sends the group snapshot deletions, the tag
     * deletions and the damage-tag associations as separate POSTs. The step advances right away
     * without waiting for those POSTs. Any non-200 result or network error from them later ends
     * the session through fail, provided it is still active.
     */
    private fun queueEssentialFiles() {
        val sphereFile = sphere
        // The sphere goes with offset 0, under both the local and the uid argument set to fyuseId,
        // and is flagged ESSENTIAL and DO_NOT_COUNT.
        if (sphereFile != null && sphereFile.exists()) {
            val mainId = fyuseId
            enqueueUpload(ChunkUpload(this, sphereFile, null, EnumSet.of(ChunkUpload.UploadFlag.ESSENTIAL, ChunkUpload.UploadFlag.DO_NOT_COUNT), 0L, ApiPaths.uploadUrl(), mainId, mainId, customIdentifier, parentJob))
        }

        groupSnapshots?.forEach {
            queueFile(it.file, ApiPaths.fileUploadUrl(remoteFyuseId, it.key, it.tag, it.category, it.title, it.description, it.location, it.customJson), remoteFyuseId, EnumSet.of(ChunkUpload.UploadFlag.ESSENTIAL, ChunkUpload.UploadFlag.DO_NOT_COUNT))
        }

        deletedGroupSnapshots?.forEach {
            NetworkManager.getInstance().stack.doPostRequest(ApiPaths.groupSnapshotDeleteUrl(remoteFyuseId, it.key), null, hashMapOf<String, String>(), object : ResponseCallback<Response<*, *>> {
                override fun onSuccess(response: Response<*, *>) {
                    // Any value other than 200 from available() is treated as a server error.
                    if (response.available() != 200) {
                        exitWithFatalException(ERROR_CODE_125, debugMsg = "server error while deleting group snapshot")
                    }
                    response.close()
                }

                override fun onError(exception: IOException) {
                    exitWithFatalException(ERROR_CODE_119, debugMsg = "network error while deleting group snapshot")
                }

            })
        }

        fyusesToBeDeleted?.forEach {
            NetworkManager.getInstance().stack.doPostRequest(ApiPaths.tagsDeleteUrl(), null, hashMapOf("uid" to it), object : ResponseCallback<Response<*, *>> {
                override fun onSuccess(response: Response<*, *>) {
                    if (response.available() != 200) {
                        exitWithFatalException(ERROR_CODE_122, debugMsg = "server error while deleting tags")
                    }
                    response.close()
                }

                override fun onError(exception: IOException) {
                    exitWithFatalException(ERROR_CODE_126, debugMsg = "network error while deleting tags")
                }
            })
        }

        // Associations are sent only once a remote id is known, because each URL is built from it.
        remoteFyuseId?.let { remoteId ->
            fyuseAssociation?.forEach { association ->
                val url = ApiPaths.associationUrl(association.url, remoteId, association.location, association.customJson)
                NetworkManager.getInstance().stack.doPostRequest(url, null, hashMapOf<String, String>(), object : ResponseCallback<Response<*, *>> {
                    override fun onSuccess(response: Response<*, *>) {
                        if (response.available() != 200) {
                            exitWithFatalException(ERROR_CODE_121, debugMsg = "server error while associating damage tags")
                        }
                        response.close()
                    }

                    override fun onError(exception: IOException) {
                        exitWithFatalException(ERROR_CODE_120, debugMsg = "network error while associating damage tags")
                    }

                })
            }
        }

        // Marks the essential files as queued before advancing. processChunkQueue relies on this
        // to end the stage when the queues are empty.
        searchedRemote = true
        goToNextStep(true)
    }

    /**
     * Queues tags and theta tags when they pass isMeaningful. In group mode it is enough that they
     * and fyuseId pass isNonBlank. The step then advances, and the following TagsJsonUploadStage
     * waits for the queue to drain.
     */
    private fun queueTags() {
        if (tags.isMeaningful() || (groupSnapshotMode && tags.isNonBlank() && fyuseId.isNonBlank())) {
            queueTagsJson(tags, ApiPaths.tagsUrl())
        }
        if (thetaTags.isMeaningful() || (groupSnapshotMode && thetaTags.isNonBlank() && fyuseId.isNonBlank())) {
            queueTagsJson(thetaTags, ApiPaths.thetaTagsUrl())
        }
        goToNextStep(true)
    }

    /**
     * Sends the error code in the background. The result is ignored.
     */
    private fun sendErrorCode(code: Int) {
        postRequest(ApiPaths.errorUrl(code, customIdentifier, fyuseId, remoteFyuseId))
    }

    /**
     * Worked example: with totalBytes 1000 and 500 non-slice bytes sent, 500*30/1000 = 15. If
     * searchedRemote is set and sUploadedBytes equals uploadedBytesChunks, 50 is added, giving 65,
     * and with uploadProgress 20 the listener receives 85. A speed sample is taken only when
     * byteProgress changes, and the listener is called on Main.
     */
    private fun updateProgress(rUploadedBytes: Long, sUploadedBytes: Long) {
        val listener = shareListener
        resetActivity()
        if (listener != null && isActive()) {
            val total = totalBytes
            if (total > 0L) {
                byteProgress = (rUploadedBytes * R_PROGRESS_WEIGHT / total).toInt()
                if (searchedRemote) {
                    val sliceTotal = uploadedBytesChunks
                    if (sliceTotal > 0L) {
                        byteProgress += (sUploadedBytes * S_PROGRESS_WEIGHT / sliceTotal).toInt()
                    }
                }
                if (lastReportedProgress != byteProgress) {
                    val speed = UploadScheduler.getSpeed()
                    if (speed > 0) {
                        val samples = samplesCount + 1L
                        averageSpeed = (averageSpeed * samplesCount + speed) / samples
                        samplesCount = samples
                        maxSpeed = maxSpeed.coerceAtLeast(speed)
                    }
                    val progress = byteProgress
                    lastReportedProgress = progress
                    if (lastNotifiedProgress != progress) {
                        lastNotifiedProgress = progress
                        launch(Dispatchers.Main) {
                            listener.onProgress(uploadProgress + byteProgress)
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the scheduler's task for this uri, with both boolean arguments false.
     */
    private fun cleanupUri(uri: Uri?) {
        if (uri != null) {
            UploadScheduler.cancelTask(uri, false, false)
        }
    }

    // Intentionally empty.
    private fun debugValue(value: Any?) {}

    // Intentionally empty.
    private fun debugValue(key: String, value: Any?) {}

    /**
     * Sends a POST in the background with an empty cookie map. A successful response is only
     * closed, and errors are ignored.
     */
    private fun postRequest(url: String) {
        val cookies = HashMap<String, String>()
        NetworkManager.getInstance().stack.doPostRequest(url, null, cookies, object : ResponseCallback<Response<*, *>> {
            override fun onSuccess(response: Response<*, *>) {
                response.close()
            }

            override fun onError(exception: IOException) {
            }

        })
    }

    /**
     * Uploads the JSON text itself as chunk content, with offset 0. An IOException while building
     * the chunk ends the session with code 142.
     */
    private fun queueTagsJson(jsonString: String?, url: String) {
        if (jsonString != null && jsonString.isNotEmpty()) {
            try {
                val mainId = fyuseId
                enqueueUpload(ChunkUpload(this, null, jsonString, EnumSet.of(ChunkUpload.UploadFlag.ESSENTIAL), 0L, url, mainId, mainId, customIdentifier, parentJob))
            } catch (e: IOException) {
                fail(ERROR_CODE_142, FyuseShareException("File write failed: " + e.message))
            }
        }
    }

    /**
     * Compares the time since the error with the backoff described at RETRY_BASE_DELAY_MS.
     */
    private fun isRetryDue(
        retryAttempt: Int,
        lastError: Long
    ): Boolean {
        return System.currentTimeMillis() - lastError > retryAttempt * RETRY_BASE_DELAY_MS / 3 + RETRY_BASE_DELAY_MS
    }

    private fun canRetry(isFetchStep: Boolean, retry: Int): Boolean =
        if (isFetchStep) retry < FETCH_RETRY_LIMIT else retry < retryLimit

    private fun sendErrorReport(code: Int) {
        postRequest(ApiPaths.errorReportUrl(code, customIdentifier, fyuseId, remoteFyuseId))
    }

    /**
     * Synchronized. Errors that arrive while a retry is already pending, or after the session has
     * finished, are dropped, so a burst of failures counts as one attempt. When a retry is
     * allowed, only lastErrorTime is stamped, and uploadLoop later reruns the current step.
     * Otherwise the session fails.
     */
    @Synchronized
    private fun preFail(errorCode: Int, exception: FyuseShareException) {
        if (!isFinished() && !hasRetryDelay()) {
            resetActivity()
            if (shouldRetry()) {
                lastErrorTime = System.currentTimeMillis()
            } else {
                fail(errorCode, exception)
            }
        }
    }

    /**
     * Slice chunks add their length to the slice divisor. Other chunks add to totalBytes only when
     * isCounted is true. Nothing is queued after the session has finished.
     */
    private fun enqueueUpload(chunk: ChunkUpload) {
        if (isActive()) {
            if (!uploadQueue.offer(chunk)) {
                fail(ERROR_CODE_141, FyuseShareException("Can't offer"))
            } else if (chunk.isSlice) {
                uploadedBytesChunks += chunk.chunkLength
            } else if (chunk.isCounted) {
                totalBytes += chunk.chunkLength
            }
        }
    }

    /**
     * Picks the retry limit by step type: 7 for network steps, retryLimit for all others.
     */
    private fun shouldRetry(): Boolean = canRetry(step.isNetworkStep(), retryCount)

    /**
     * Removes this session from UploadScheduler. Both fail and notifySuccess call it.
     */
    private fun notifyUploadManager() {
        UploadScheduler.removeTask(this)
    }

    /**
     * When a remote id already exists, the session fetch is skipped and the step jumps straight to
     * queueing the after-done chunks.
     */
    private fun fetchOrPrepareAfterDone() {
        if (isActive()) {
            advanceTo(if (isAlreadyUploaded()) UploadStep.PrepareAfterDoneChunks else UploadStep.FetchGroupSnapshotSession)
        }
    }

    /**
     * Sends the group done request, with cid appended when customIdentifier is non-empty. A
     * success value above 0 notifies ShareCallback on Main and advances. Any other server reply
     * (115) or a network error (114) goes through the retry path, as does unparsable JSON (116).
     * response.use closes the response in every case.
     */
    private fun doneGroupSnapshot() {
        var url = ApiPaths.groupDoneUrl(remoteFyuseId)
        customIdentifier?.takeIf { it.isNotEmpty() }?.let {
            url += "&cid=" + ApiPaths.encodeCid(it)
        }
        NetworkManager.getInstance().stack.doPostRequest(url, null, hashMapOf<String, String>(), object : ResponseCallback<Response<*, *>> {
            override fun onSuccess(response: Response<*, *>) {
                response.use {
                    try {
                        if (isActive()) {
                            val json = JSONObject(response.readText())
                            if (json.has(SUCCESS) && json.getInt(SUCCESS) > ZERO_B) {
                                launch(Dispatchers.Main) {
                                    (shareListener as? ShareCallback)?.onGroupSnapshotDone(remoteFyuseId)
                                }
                                goToNextStep(true)
                            } else {
                                exitWithError(ERROR_CODE_115, "Server responded with error while done group snapshot. $json")
                            }
                        }
                    } catch (e: Exception) {
                        DLog.debug(TAG, "JSON malformed. url: $url rsp:${readResponse(response)}")

                        exitWithException(ERROR_CODE_116, e)
                    }
                }
            }

            override fun onError(exception: IOException) {
                exitWithError(ERROR_CODE_114, "network error while done group snapshot")
            }
        })
    }

    /**
     * Gets or creates the remote group session. It is skipped when a remote id exists; otherwise
     * fyuseId serves as the session id for the request. name and custom are URL-encoded as UTF-8.
     * On success, "msg" becomes remoteFyuseId and also fyuseId if that was null. Failures use
     * codes 105, 106 and 107, all of which can be retried.
     */
    private fun fetchGroupSnapshotSession() {
        if (isSessionKnown()) {
            goToNextStep(true)
            return
        }

        if (remoteFyuseId == null) {
            fyuseId?.let {
                remoteFyuseId = it
            }
        }

        var url = ApiPaths.groupSessionUrl(remoteFyuseId)
        sessionName?.takeIf { it.isNotBlank() }?.let { name ->
            url += "&name=" + URLEncoder.encode(name, "UTF-8")
        }
        customJson?.takeIf { it.isMeaningful() }?.let { custom ->
            url += "&custom=" + URLEncoder.encode(custom, "UTF-8")
        }

        NetworkManager.getInstance().stack.doPostRequest(url, null, hashMapOf<String, String>(), object : ResponseCallback<Response<*, *>> {
            override fun onSuccess(response: Response<*, *>) {
                try {
                    if (isActive()) {
                        val json = JSONObject(response.readText())
                        if (json.has(SUCCESS) && json.getInt(SUCCESS) > ZERO_B && json.has("msg")) {
                            remoteFyuseId = json.getString("msg")
                            if (fyuseId == null) {
                                fyuseId = remoteFyuseId
                            }
                            goToNextStep(true)
                        } else {
                            exitWithError(ERROR_CODE_107, "Server responded with error while fetching session. $json")
                        }
                    }
                } catch (e: Exception) {
                    DLog.debug(TAG, "JSON malformed. url: $url rsp:${readResponse(response)}")

                    exitWithException(ERROR_CODE_106, e)
                }
                // Reached on success and after a caught exception alike, because the catch block
                // does not rethrow.
                response.close()
            }

            override fun onError(exception: IOException) {
                exitWithError(ERROR_CODE_105, "network error while fetching group session")
            }
        })
    }

    private fun sessionIsLocked(): Boolean =
        FyuseSDK.getConfig().getBoolean("0ba57292f5970a0d20f29b2b66bf957e", false)

    /**
     * When this config boolean is true, notifyError replaces the exception message with
     * responseJson.
     */
    private fun isDebugFlag(): Boolean =
        FyuseSDK.getConfig().getBoolean("1bde3bd21e3a723c3f26fcab9c519c51", false)

    private fun errorCodeOrUnknown(): Int = if (errorCode == 0) UNKNOWN_ERROR_CODE else errorCode

    /**
     * Example: with uploadProgress 25, the session has a heartbeat only if there was activity
     * within the last 60000 ms.
     */
    private fun hasHeartbeat(): Boolean =
        elapsedSinceActivity() < (if (uploadProgress < HEARTBEAT_LEVEL_LIMIT) LONG_HEARTBEAT_MS else SHORT_HEARTBEAT_MS)

    private fun isAlreadyUploaded(): Boolean = remoteFyuseId.isNonBlank()

    /**
     * True for a non-null list, even if it is empty.
     */
    fun hasGroupSnapshots(): Boolean {
        return groupSnapshots != null
    }

    fun resetActivity() {
        lastActivityTs = System.currentTimeMillis()
    }

    /**
     * A finished session is never healthy. Recent activity makes it healthy. Without recent
     * activity, it is healthy only if uploadingQueue is non-empty and every chunk in it reports
     * isInProgress.
     */
    fun isHealthy(): Boolean {
        if (!isFinished()) {
            if (!hasHeartbeat()) {
                val size = uploadingQueue.size
                if (size <= 0) {
                    return false
                }
                if (uploadingQueue.filter { it.isInProgress }.size != size) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Finished means any of the four exit steps, or a cancelled parentJob.
     */
    fun isFinished(): Boolean {
        return step == UploadStep.Exit || step == UploadStep.ExitWithSuccess || step == UploadStep.ExitWithError ||
            step == UploadStep.ExitWithUserCancel || parentJob.isCancelled
    }

    open fun isEssentialMode(): Boolean = essentialMode

    open fun isSecureMode(): Boolean = false

    fun isActive(): Boolean = !isFinished()

    /**
     * Queues each file tag as ESSENTIAL and DO_NOT_COUNT, then advances. A missing or empty file
     * ends the session with code 117 through queueFile.
     */
    open fun queueFileTags() {
        fileTags?.forEach { file ->
            queueFile(file, ApiPaths.fileUrlFor(file), flags = EnumSet.of(ChunkUpload.UploadFlag.ESSENTIAL, ChunkUpload.UploadFlag.DO_NOT_COUNT))
        }
        goToNextStep(true)
    }

    /**
     * Runs the listener on Main. With the debug flag on, the listener receives the same exception
     * type, but with responseJson as its message.
     */
    internal suspend fun notifyError(errorCode: Int, exception: FyuseShareException) {
        withContext(Dispatchers.Main) {
            shareListener?.notifyListenerError(
                errorCode,
                if (isDebugFlag()) {
                    if (exception is ErrorCodedException) {
                        ErrorCodedException(errorCode, responseJson.toString())
                    } else {
                        FyuseShareException(responseJson.toString())
                    }
                } else {
                    exception
                }
            )
        }
    }

    /**
     * The scheduler entry is removed before the listener runs on Main. A ShareListener also
     * receives onFyuseShared, and every listener receives onSuccess.
     */
    internal suspend fun notifySuccess(sessionInfo: SessionInfo) {
        notifyUploadManager()
        withContext(Dispatchers.Main) {
            DLog.debug(TAG, "Success uploading $fyuseId with cid: $sessionInfo.resultVin")
            shareListener?.let {
                if (it is ShareListener) {
                    it.onFyuseShared(sessionInfo.sessionId, sessionInfo.path, sessionInfo.resultVin)
                }
                it.onSuccess(sessionInfo.sessionId)
            }
        }
    }

    /**
     * Runs the whole session and returns true only for ExitWithSuccess. If UploadScheduler rejects
     * the task (-1 not found, 0 already uploading), fail marks the session finished, so the loop
     * body never runs and the exit notification and report follow straight away.
     */
    suspend fun uploadLoop(): Boolean {
        if (isEssentialMode()) {
            uploadProgress = 20
            uploadedBytesChunks = 1L
            uploadedBytesMain = 1L
        }
        when (UploadScheduler.addTask(this)) {
            -1 -> fail(ERROR_CODE_144, CorruptFyuseException("Fyuse not found"))
            0 -> fail(ERROR_CODE_146, FyuseAlreadyUploadingException())
            else -> resetActivity()
        }

        onPrepare()

        ShareRequests.sharePlain(getSessionPathOrNull())
        // On each 50 ms tick: end the session without a heartbeat; if a retry is pending, wait for
        // it and then rerun the step with retryCount raised; in an upload stage, service the
        // queues; otherwise run the step when `flag` is set, or on every tick for wait steps.
        while (isActive()) {
            try {
                delay(50L)

                if (isActive()) {
                    if (!hasHeartbeat()) {
                        exitWithFatalException(ERROR_CODE_130, debugMsg = "does not have a heartbeat")
                    }

                    if (hasRetryDelay()) {
                        if (isRetryDue(retryCount, lastErrorTime)) {
                            lastErrorTime = 0L
                            retryCount++
                            DLog.warn(TAG, "RETRY uploading (level 2) attempt: $retryCount")
                            executeAnotherStep()
                        }
                    } else if (isUploadingStage()) {
                        processChunkQueue()
                    } else if (flag.get() || isWaitingStage()) {
                        // The flag is cleared before the step runs, so a step that requests
                        // another run sets it again for the next tick.
                        flag.compareAndSet(true, false)
                        runCurrentStep()
                    }
                }
            } catch (e: InterruptedException) {
                if (isActive()) {
                    // An interrupt ends the loop with the plain Exit step.
                    setState(UploadStep.Exit)
                }
            }
        }

        onStart()

        // A user cancel calls onStarted on a ShareListener and sends no error from here; forceStop
        // sends its own error.
        val isSuccess = step.isExitWithSuccess()
        if (isSuccess) {
            val info = sessionInfo
            if (info != null) {
                notifySuccess(info)
            } else {
                // If no SessionInfo was built, the remote id is used, or an empty string if it is
                // null.
                notifySuccess(SessionInfo(remoteFyuseId ?: "", null, customIdentifier))
            }
        } else if (step == UploadStep.ExitWithError) {
            notifyError(errorCode, exception)
        } else if (step == UploadStep.ExitWithUserCancel) {
            (shareListener as? ShareListener)?.onStarted()
        }
        try {
            DLog.debug(TAG, "upload speed avg=${averageSpeed.toLong()}KBps, max=${maxSpeed.toLong()}")
            DLog.info(TAG, "end upload currentStep: $step lastStep: $lastState exception: $exception")
            // Reports the final state: lastState in place of ExitWithError, error code "0" on
            // success, and the exception message only for error exits. A NullPointerException here
            // is logged and does not stop cleanup.
            ShareRequests.share(
                getSessionPathOrNull(), fyuseId, remoteFyuseId,
                (if (step.isExitWithError()) lastState else step).toString(), extraBytes(), isSecureMode(),
                if (isSuccess) "0" else errorCodeOrUnknown().toString(),
                if (step.isExitWithError()) exception.message else null, retryCount,
                ShareUtils.networkType, averageSpeed.toLong(), maxSpeed.toLong()
            )
        } catch (e: NullPointerException) {
            DLog.error(TAG, e.message)
        }
        cleanup()
        return isSuccess
    }

    /**
     * Returns "" when the body cannot be read, so that the log lines in the parse error paths
     * still get built.
     */
    fun readResponse(response: Response<*, *>): String? {
        return try {
            response.readText()
        } catch (e: Exception) {
            DLog.error(TAG, "Failed to read response. " + e.message)
            ""
        }
    }

    /**
     * Adds the bytes sent by active chunks that are not queued, split into slice and other, to the
     * confirmed totals, and updates progress. This is skipped in UploadingMagicStage. It also lets
     * the scheduler adjust its pool.
     */
    override fun onStarted() {
        if (isActive()) {
            resetActivity()
            var sliceBytes = 0L
            var fileBytes = 0L
            uploadingQueue.filter { !it.isQueued }.forEach { chunk ->
                if (chunk.isSlice) {
                    sliceBytes += chunk.bytesSent
                } else {
                    fileBytes += chunk.bytesSent
                }
            }
            if (step != UploadStep.UploadingMagicStage) {
                updateProgress(fileBytes + successfulBytesAfterDone, sliceBytes + uploadedBytesMain)
            }
            UploadScheduler.adjustPoolSize()
        }
    }

    /**
     * Only the first failure of an active session takes effect. lastState must be read before
     * setState, or it would record ExitWithError. The error is reported, the scheduler entry is
     * removed, and the uri task is cancelled.
     */
    fun fail(errorCode: Int, exception: FyuseShareException) {
        if (isActive()) {
            this.errorCode = errorCode
            sendErrorReport(errorCode)
            lastState = step
            setState(UploadStep.ExitWithError)
            this.exception = exception
            notifyUploadManager()
            cleanupUri(fileUri)
        }
    }

    /**
     * Keeps only the message and takes the retryable path.
     */
    fun exitWithException(errorCode: Int, exception: Exception) {
        exitWithError(errorCode, exception.message)
    }

    /**
     * An ErrorCodedException fails the session at once. Any other error puts the work back,
     * returning to QueueMagic in the magic stage or queueing a clone of the chunk otherwise, and
     * then takes the retryable error path.
     */
    override fun onChunkFailed(errorCode: Int, exception: Exception, chunk: ChunkUpload) {
        if (isActive()) {
            if (exception is ErrorCodedException) {
                fail(errorCode, exception)
            } else {
                if (step == UploadStep.UploadingMagicStage) {
                    setState(UploadStep.QueueMagic)
                } else {
                    enqueueUpload(chunk.clone())
                }
                exitWithException(errorCode, exception)
            }
        }
    }

    /**
     * Wraps the error as a ConnectionException with message "<code> <msg>", for example "105
     * network error while fetching group session", and leaves the choice between retry and failure
     * to preFail.
     */
    fun exitWithError(errorCode: Int, msg: String?) {
        this.errorCode = errorCode
        preFail(errorCode, ConnectionException("$errorCode $msg"))
    }

    /**
     * Never retried. The message is the code followed by msg.
     */
    fun exitWithFatalException(errorCode: Int, msg: String? = null, debugMsg: String? = null) {
        this.errorCode = errorCode
        fail(errorCode, ErrorCodedException(errorCode, "$errorCode $msg"))
    }

    /**
     * Resets the heartbeat and subtracts the sent bytes from totalBytes.
     */
    override fun onBytesSent(bytes: Long) {
        resetActivity()
        totalBytes -= bytes
    }

    /**
     * A ShareListener receives the code with the exception; any other listener receives only
     * onError.
     */
    fun SimpleShareListener.notifyListenerError(errorCode: Int, exception: FyuseShareException) {
        val listener = this as? ShareListener
        if (listener != null) {
            listener.onErrorCode(errorCode, exception)
        } else {
            onError(exception)
        }
    }

    /**
     * Only successful chunks count. Slices add to uploadedBytesMain. A magic chunk finishing in
     * UploadingMagicStage advances the step. Every non-slice chunk adds to
     * successfulBytesAfterDone.
     */
    override fun onChunkUploaded(chunk: ChunkUpload) {
        resetActivity()
        if (chunk.isSuccess()) {
            if (chunk.isSlice) {
                uploadedBytesMain += chunk.chunkLength
            } else {
                if (chunk.isMagic && step == UploadStep.UploadingMagicStage) {
                    goToNextStep(true)
                }
                successfulBytesAfterDone += chunk.chunkLength
            }
        }
    }

    /**
     * Jumps forward to futureStep and resets retries. If the current step is already at or past
     * futureStep, it moves one step forward instead. For example, at FetchSession,
     * advanceTo(FetchGroupSnapshotSession) skips every step in between.
     */
    fun advanceTo(futureStep: UploadStep) {
        if (isActive()) {
            if (step.isBefore(futureStep)) {
                setState(futureStep)
                executeAnotherStep(true)
            } else {
                goToNextStep(true)
            }
        }
    }

    /**
     * Missing files are ignored. From PrepareAfterDoneChunks onward the file is queued right away;
     * before that, it is only stored in sphere for queueEssentialFiles to pick up.
     */
    fun attachSphericalImage(sphericalImageFile: File?) {
        val file = sphericalImageFile?.takeIf { it.exists() } ?: return
        totalBytes += file.length()
        if (step.isNotBefore(UploadStep.PrepareAfterDoneChunks)) {
            enqueueFile(file, ApiPaths.uploadUrl(), EnumSet.of(ChunkUpload.UploadFlag.ESSENTIAL, ChunkUpload.UploadFlag.DO_NOT_COUNT))
        }
        sphere = file
    }

    /**
     * The sphere, matched by name, is stored in `last` and reported at once. Other files collect
     * in pendingFiles. With 3 file tags, files 1 and 2 produce no callback, and file 3 triggers
     * the rewrite of local paths to server paths in tags and thetaTags, then onMetadataSaved on
     * Main. A 4th file, or any file once the session is inactive, receives onFileUploaded.
     */
    override fun onFileReady(file: File, path: String) {
        resetActivity()
        val sphereFile = sphere
        if (sphereFile != null && file.name == sphereFile.name) {
            last = PendingFile(file, path)
            (shareListener as? ShareCallback)?.onFileUploaded(file, path)
            return
        }

        if (isActive()) {
            if (!pendingFiles.offer(PendingFile(file, path))) {
                return
            }

            val tagFiles = fileTags
            if (tagFiles != null && pendingFiles.size == tagFiles.size && tagFiles.isNotEmpty()) {
                val updatedTagsMap = HashMap<File, String>()
                pendingFiles.forEach { pendingFile ->
                    val oldPath = pendingFile.file.absolutePath
                    tags = tags?.replace(oldPath, pendingFile.path)
                    thetaTags = thetaTags?.replace(oldPath, pendingFile.path)
                    updatedTagsMap[pendingFile.file] = pendingFile.path
                }
                tags?.let { updatedTagsJson ->
                    launch(Dispatchers.Main) {
                        (shareListener as? ShareCallback)?.onMetadataSaved(updatedTagsMap, updatedTagsJson)
                    }
                }
                return
            }

            if (pendingFiles.size <= (fileTags?.size ?: 0)) {
                return
            }
        }
        (shareListener as? ShareCallback)?.onFileUploaded(file, path)
    }

    /**
     * Existing non-empty files are queued with offset -1. A missing or empty ESSENTIAL file ends
     * the session with code 117; other such files are only logged.
     */
    fun queueFile(file: File, url: String, uid: String? = null, flags: EnumSet<ChunkUpload.UploadFlag> = ChunkUpload.UploadFlag.defaultFlags) {
        if (file.exists() && file.length() > 0L) {
            enqueueUpload(ChunkUpload(this, file, null, flags, -1L, url, fyuseId, uid, customIdentifier, parentJob))
        } else if (flags.contains(ChunkUpload.UploadFlag.ESSENTIAL)) {
            exitWithFatalException(ERROR_CODE_117, "A required file does not exist or has no size")
        } else {
            DLog.infoFormatted(TAG, "File wrong size: %s", file.name, null)
        }
    }

    /**
     * Queues without checking that the file exists, using remoteFyuseId as the uid.
     */
    fun enqueueFile(file: File, url: String, flags: EnumSet<ChunkUpload.UploadFlag>) {
        enqueueUpload(ChunkUpload(this, file, null, flags, 0L, url, fyuseId, remoteFyuseId, customIdentifier, parentJob))
    }

    /**
     * Requests one run of the current step on the next tick. When resetRetry is true, retryCount
     * goes back to 0. Repeated calls before that tick still give a single run.
     */
    fun executeAnotherStep(resetRetry: Boolean = false) {
        if (isActive()) {
            resetActivity()
            if (resetRetry) {
                retryCount = 0
            }
            flag.compareAndSet(false, true)
        }
    }

    /**
     * Returns false when the session has finished, or when it has no group snapshots and is at
     * DoneWasSent. A user cancel becomes ExitWithUserCancel with code 100. Otherwise the exit is
     * ExitWithError with code 140 and a "network unstable" exception if the network dropped, or
     * code 101 keeping the previous exception. The code is sent to the server.
     */
    open fun exit(isUserCancelled: Boolean, isNetDropped: Boolean): Boolean {
        if ((groupSnapshots == null && step.isSameAs(UploadStep.DoneWasSent)) || isFinished()) {
            return false
        }
        lastState = step
        val code: Int
        if (isUserCancelled) {
            setState(UploadStep.ExitWithUserCancel)
            code = ERROR_CODE_100
        } else {
            setState(UploadStep.ExitWithError)
            if (isNetDropped) {
                exception = FyuseShareException("network unstable")
                code = ERROR_CODE_140
            } else {
                code = ERROR_CODE_101
            }
        }
        errorCode = code
        sendErrorCode(code)
        executeAnotherStep()
        return true
    }

    /**
     * Computed once and cached. If a tags.json sits beside the uri's file, the display name of the
     * parent folder is used; otherwise the display name of the file itself.
     */
    open fun getSessionPathOrNull(): String? {
        if (sessionPath == null) {
            val path = fileUri.path
            if (path != null) {
                val file = File(path)
                sessionPath = FileUtils.getDisplayName(if (File(file.parentFile, "tags.json").exists()) file.parentFile else file)
            } else {
                DLog.error(TAG, "URI can NOT be null")
            }
        }
        return sessionPath
    }

    fun setState(value: UploadStep) {
        state.setValue(value)
    }

    /**
     * Ignored once the session has finished. next() keeps exit steps where they are, so stepping
     * past DoneGroupSnapshotFallback lands on ExitWithSuccess.
     */
    fun goToNextStep(resetRetry: Boolean = false) {
        if (isActive()) {
            setState(step.next())
            executeAnotherStep(resetRetry)
        }
    }

    /**
     * Runs uploadLoop in this scope and completes the job after it. The returned job can be
     * awaited.
     */
    fun interrupt(): Job {
        launch {
            uploadLoop()
            job.complete()
        }
        return parentJob
    }

    open fun onStart() {}

    open fun onPrepare() {}

    /**
     * Clears both queues and cancels parentJob. That ends coroutines launched here, and parentJob
     * is also the job handed to each ChunkUpload.
     */
    open fun cleanup() {
        uploadQueue.clear()
        uploadingQueue.clear()
        cancel()
    }

    /**
     * Starts the work of the current step. Any case that does not return falls through to
     * goToNextStep(true), which skips the step.
     */
    open fun runCurrentStep() {
        if (isFinished()) {
            return
        }

        when (step) {
            UploadStep.WaitForAuthentication -> {
                // If authenticated, the step advances without resetting retries. Otherwise a
                // refresh is requested while retries remain, and the retryable error 6 delays the
                // next check.
                if (AuthManager.getInstance().currentSession != null) {
                    goToNextStep()
                    return
                }
                if (shouldRetry()) {
                    AuthManager.getInstance().refresh()
                }
                exitWithError(ERROR_CODE_6, "SDK not authenticated")
                return
            }
            UploadStep.FetchSession -> {
                // With neither a local nor a remote id, essential or group mode goes to the group
                // session fetch. Otherwise the step falls through toward WaitForMagic.
                if (!fyuseId.isNonBlank() && !isAlreadyUploaded()) {
                    if (remoteFyuseId != null) {
                        groupSnapshotMode = true
                    }
                    if (groupSnapshotMode || isEssentialMode()) {
                        if (!isActive()) return
                        advanceTo(UploadStep.FetchGroupSnapshotSession)
                        return
                    }
                } else {
                    // An existing id switches to group mode, and setting the slice counters to 1
                    // keeps the progress divisor above zero. With file tags, PrepareChunks comes
                    // next; without them, the session fetch or the after-done chunks.
                    groupSnapshotMode = true
                    if (!isActive()) return
                    uploadedBytesChunks = 1L
                    uploadedBytesMain = 1L

                    sessionInfo = fyuseId?.let { SessionInfo(it) }

                    if (fileTags.isNullOrEmpty()) {
                        fetchOrPrepareAfterDone()
                    } else {
                        advanceTo(UploadStep.PrepareChunks)
                    }
                    return
                }
            }
            UploadStep.PrepareChunks -> {
                queueFileTags()
                return
            }
            UploadStep.UploadingStage,
            UploadStep.AfterDoneUploadStage, UploadStep.TagsJsonUploadStage -> {
                // Handled by processChunkQueue
                return
            }
            UploadStep.FetchGroupSnapshotSession -> {
                fetchGroupSnapshotSession()
                return
            }
            UploadStep.PrepareAfterDoneChunks -> {
                queueEssentialFiles()
                return
            }
            UploadStep.DoneGroupSnapshot -> {
                // Skipped unless group snapshots exist or tags is non-null. The flag is set before
                // the request.
                if (hasGroupSnapshots() || tags != null) {
                    groupModeTagsUploaded.set(true)
                    doneGroupSnapshot()
                    return
                }
            }
            UploadStep.PrepareTagsJson -> {
                queueTags()
                return
            }
            UploadStep.DoneGroupSnapshotFallback -> {
                // Sends done only for a known session whose done was not already started in
                // DoneGroupSnapshot.
                if (isSessionKnown() && groupDoneNotStarted()) {
                    doneGroupSnapshot()
                    return
                }
            }
            else -> {
            }
        }
        goToNextStep(true)
    }

    /**
     * The listener hears code 300 from here, because the user-cancel exit in uploadLoop does not
     * call notifyError. The session then exits as a user cancel, and responseJson is returned.
     */
    fun forceStop(): JSONObject {
        launch(Dispatchers.Main) {
            notifyError(ERROR_CODE_300, ErrorCodedException(ERROR_CODE_300, "Force stop"))
        }
        exit(true, false)
        return responseJson
    }

    /**
     * Sent in the final report. Subclasses may override it.
     */
    open fun extraBytes(): Int = 0

    /**
     * Declaration order is the flow: next(), isBefore and advanceTo all compare ordinals, so
     * reordering entries changes the path. Entries without a type (0) have no flag and run once
     * each time `flag` is set.
     */
    enum class UploadStep(private val type: Int = 0) {
        WaitForAuthentication(STATE_ONE),
        FetchSession(STATE_TWO),
        WaitForMagic(STATE_ONE),
        QueueMagic,
        UploadingMagicStage(STATE_ONE),
        PrepareChunks,
        UploadingStage(STATE_FOUR),
        SendDone(STATE_TWO),
        DoneWasSent,
        AddMainFyuseToSession,
        FetchGroupSnapshotSession(STATE_TWO),
        PrepareAfterDoneChunks,
        AfterDoneUploadStage(STATE_FOUR),
        DoneGroupSnapshot(STATE_TWO),
        PrepareTagsJson,
        TagsJsonUploadStage(STATE_FOUR),
        DoneGroupSnapshotFallback(STATE_TWO),
        ExitWithSuccess,
        ExitWithError,
        ExitWithUserCancel,
        Exit;

        private fun hasFlag(flag: Int): Boolean {
            return (this.type and flag) == flag
        }

        fun isExitWithError(): Boolean {
            return this == ExitWithError
        }

        fun isSameAs(compareStep: UploadStep): Boolean {
            return this.ordinal == compareStep.ordinal
        }

        fun isNetworkStep(): Boolean {
            return hasFlag(STATE_TWO)
        }

        fun isBefore(futureStep: UploadStep): Boolean {
            return this.ordinal < futureStep.ordinal
        }

        fun isExitWithSuccess(): Boolean {
            return this == ExitWithSuccess
        }

        fun isNotBefore(futureStep: UploadStep): Boolean {
            return !isBefore(futureStep)
        }

        fun isUploadStage(): Boolean {
            return hasFlag(STATE_FOUR)
        }

        fun isWaitStep(): Boolean {
            return hasFlag(STATE_ONE)
        }

        /**
         * Steps from ExitWithSuccess on return themselves. For every earlier step, ordinal + 1 is
         * still inside the array.
         */
        fun next(): UploadStep {
            return if (this.ordinal >= ExitWithSuccess.ordinal) this else steps[(this.ordinal + 1) % steps.size]
        }

        companion object {
            /**
             * Cached once, because values() makes a new array on every call.
             */
            private val steps = values()
        }
    }

    /**
     * A local file together with the server path reported for it by onFileReady.
     */
    class PendingFile(var file: File, var path: String)

    /**
     * sessionId goes to onSuccess, and path and resultVin go to onFyuseShared.
     */
    class SessionInfo(var sessionId: String, val path: String? = null, val resultVin: String? = null)
}
