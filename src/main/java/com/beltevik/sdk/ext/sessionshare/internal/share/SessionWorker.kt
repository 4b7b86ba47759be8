/*
 * Runs one upload as a coroutine worker and turns its outcome into a single WorkManager Result.
 * doWork first rejects runs that are cancelled, uninitialized, pathless or over-retried. It then
 * registers a state observer and an upload listener, starts the uploader in a child coroutine tied
 * to a SupervisorJob, and waits on a SettableFuture. The listener, the observer, the timeout, the
 * stop check and the error paths race to fill that future and then cancel the job, and the handled
 * flag lets only one path shut the uploader down. Every result also carries a pruned list of
 * cancelled work ids built by buildData.
 */
package com.beltevik.sdk.ext.sessionshare.internal.share

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.RestrictTo
import androidx.lifecycle.Observer
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.FyuseSDKException
import com.beltevik.sdk.ext.sessionshare.share.UploadListenerAdapter
import com.beltevik.sdk.ext.sessionshare.share.UploadManager
import com.beltevik.sdk.ext.sessionshare.share.UploadState
import com.beltevik.sdk.processor.ProcessItem
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class SessionWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "SessionWorker"
        private const val UNKNOWN_ERROR_MESSAGE = "Unknown Exception"
        private const val SUCCESS_MESSAGE = "success"
        private const val FORCE_STOP_REASON = "force"
        /**
         * Once runAttemptCount exceeds this, retrying stops: on attempt 6 doWork returns error 511
         * before uploading, and asFailure no longer returns retry.
         */
        private const val MAX_ATTEMPTS = 5
        /**
         * Ten minutes; if nothing has ended the upload by then, the child coroutine reports error
         * 514.
         */
        private const val TIMEOUT_MS = 600000L

        /**
         * POLICY_RETRY lets WorkManager reschedule the work through asFailure, while POLICY_FAIL
         * ends it with failure data.
         */
        private const val POLICY_RETRY = 1
        private const val POLICY_FAIL = 2

        /**
         * Input and output key for ids of work to treat as cancelled; doWork checks its own id
         * against the input list.
         */
        private const val KEY_CANCEL_IDS = "cancel_ids"
    }

    /**
     * Starts true and is flipped by the first of handleError or the final cleanup in doWork, so
     * the uploader's cancelUpload runs at most once per run.
     */
    private val handled = AtomicBoolean(true)

    /**
     * Joins cancelled ids from the input with UploadManager.enqueuedIds, then keeps only ids that
     * are not this worker's and still appear in UploadManager.statesList. For example, input
     * ["a","b"], enqueued ["c"], own id "a" and active states for "b" and "c" give ["b","c"].
     */
    private fun buildData(builder: Data.Builder): Data {
        val id = id.toString()
        val existsCancellations = inputData.getStringArray(KEY_CANCEL_IDS)
        val enqueuedIds = UploadManager.enqueuedIds
        var cancellations =
            existsCancellations?.plus(enqueuedIds) ?: enqueuedIds.toTypedArray()
        if (cancellations.isNotEmpty()) {
            val activeWork = UploadManager.statesList
            val workIds = HashSet(activeWork.map { it.id.toString() })
            cancellations = cancellations.filter {
                it != id && workIds.contains(it)
            }.toTypedArray()
        }
        builder.putStringArray(KEY_CANCEL_IDS, cancellations)
        return builder.build()
    }

    /**
     * Failures are returned as a successful Result whose data has result_success false, so the
     * work counts as finished and callers read the error code and message from the output.
     */
    private fun buildFailure(
        errorCode: Int,
        message: String
    ): Result {
        return Result.success(
            buildData(
                Data.Builder()
                    .putBoolean("result_success", false)
                    .putString("result_failure", message)
                    .putInt("result_error_code", errorCode)
            )
        )
    }

    /**
     * Example: POLICY_RETRY on attempt 2 gives retry, while attempt 6, or POLICY_FAIL on any
     * attempt, gives failure data.
     */
    private fun asFailure(errorCode: Int, message: String, policy: Int): Result {
        // POLICY_FAIL - result success / retry - rescheduled execution
        return if (policy == POLICY_FAIL || runAttemptCount > MAX_ATTEMPTS) {
            buildFailure(errorCode, message)
        } else {
            Result.retry()
        }
    }

    /**
     * CANCELLED maps to "cancel_reason" with code 512, and any other state maps to "forceStop"
     * with code 503.
     */
    private fun buildState(state: UploadState): Result {
        return Result.success(
            buildData(
                Data.Builder()
                    .putBoolean("result_success", false)
                    .putString(
                        "result_failure",
                        if (state == UploadState.CANCELLED) "cancel_reason" else "forceStop"
                    )
                    .putInt(
                        "result_error_code",
                        if (state == UploadState.CANCELLED) 512
                        else 503
                    )
            )
        )
    }


    /**
     * A job cancelled with SUCCESS_MESSAGE as its reason throws with that message, and this check
     * lets the catch blocks treat that as a normal finish.
     */
    private fun Exception.isFailure(): Boolean {
        return SUCCESS_MESSAGE != this.message
    }

    @SuppressLint("RestrictedApi")
    private fun handleError(
        errorCode: Int, ex: Exception,
        uploader: SessionShareUploader?,
        result: SettableFuture<Result>
    ) {
        // Only the first call acts, and later errors and the final cleanup in doWork are skipped.
        if (handled.getAndSet(false)) {
            val future = UploadManager.getWorkManager().getWorkInfoById(id)
            // Blocks this IO thread until WorkManager returns the current WorkInfo, and an
            // ENQUEUED state is passed on to the uploader.
            val workInfo = future.get()
            val state = workInfo?.state
            val enqueued = state == WorkInfo.State.ENQUEUED
            DLog.d(TAG, "exception ${ex.message} ${state}")
            if (enqueued) {
                DLog.d(TAG, "Net unstable.")
            }
            val hasFailure = ex.isFailure()
            // The first argument is true only for the success marker, and uploader is null when it
            // was never created.
            uploader?.cancelUpload(!hasFailure, enqueued)
            if (hasFailure) {
                // A result already set by a listener or the observer wins over this error.
                if (!result.isDone) {
                    result.set(asFailure(errorCode, ex.message ?: UNKNOWN_ERROR_MESSAGE, POLICY_FAIL))
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override suspend fun doWork(): Result {
        // LiveData observers must be added and removed on the main thread, so only those two steps
        // switch to Main.
        return withContext(Dispatchers.IO) {
            val path = inputData.getString("path")
            val id = this@SessionWorker.id.toString()
            // Cancelled
            if (inputData.getStringArray(KEY_CANCEL_IDS)?.contains(id) == true
                || UploadManager.enqueuedIds.contains(id)) {
                return@withContext buildState(UploadState.CANCELLED)
            }

            if (!FyuseSDK.isInitialized()) {
                return@withContext buildFailure(
                    502,
                    "SDK not initialized"
                )
            }

            if (path.isNullOrEmpty()) {
                return@withContext buildFailure(510, "Path empty")
            }


            if (runAttemptCount > 0) {
                DLog.e(TAG, "RETRY uploading (level 1) attempt: $runAttemptCount")
                if (runAttemptCount > MAX_ATTEMPTS) {
                    return@withContext buildFailure(
                        511,
                        "Failed after $MAX_ATTEMPTS attempts"
                    )
                }
            }

            // onSuccess and onSessionSuccess fill these and onFileReady reads them, so they stay
            // null in the output if those callbacks have not run first.
            var fyuseId: String? = null
            var sessionId: String? = null
            // Parent of the upload coroutine, and cancelling it also interrupts the timeout delay.
            val job = SupervisorJob()

            // Holds the single outcome of this run, and writers check isDone so the first outcome
            // wins; doWork blocks on it at the end.
            val result = SettableFuture.create<Result>()
            // Shared by onProgress and onProcessStateChanged, so each update carries the latest
            // "progress" and "state" values together.
            val dataBuilder = Data.Builder()

            // Ignores events for other work ids and ends the upload with the state's result.
            val stateObserver = Observer<Pair<UUID, UploadState>> {
                if (it != null && this@SessionWorker.id == it.first) {
                    if (!result.isDone) {
                        result.set(buildState(it.second))
                    }
                    job.cancel()
                }
            }
            withContext(Dispatchers.Main) {
                UploadManager.stateEventSourceLiveData.observeForever(stateObserver)
            }

            val listener = object : UploadListenerAdapter() {
                override fun onStarted() {
                    if (!result.isDone) {
                        result.set(buildState(UploadState.CANCELLED))
                    }
                    job.cancel()
                }

                // A boolean SDK config value picks the policy: true fails at once, and false, the
                // default, lets WorkManager retry.
                override fun onFailureWithCode(errorCode: Int, reason: String) {
                    if (!result.isDone) {
                        result.set(
                            asFailure(
                                errorCode, reason,
                                if (FyuseSDK.getConfig().getBoolean(
                                        "b1bd9d888e2fb65b72f5df9cd9b50b31", false
                                    )
                                ) POLICY_FAIL else POLICY_RETRY
                            )
                        )
                    }
                    // The reason becomes the cancellation message seen by the catch blocks, and
                    // because it differs from SUCCESS_MESSAGE they call handleError, which shuts
                    // the uploader down without replacing this result.
                    job.cancel(reason)
                }

                override fun onFailure(errorCode: Int, reason: String) {
                    if (!result.isDone) {
                        result.set(asFailure(errorCode, reason, POLICY_FAIL))
                    }
                    job.cancel(reason)
                }

                override fun onProgress(progress: Int) {
                    setProgressAsync(dataBuilder.putInt("progress", progress).build())
                }

                override fun onProcessStateChanged(processState: ProcessItem.ProcessState) {
                    setProgressAsync(dataBuilder.putInt("state", processState
                        .level).build())
                }

                override fun onSessionSuccess(fyuseSession: String?) {
                    sessionId = fyuseSession
                }

                override fun onSuccess(uploadedFyuseId: String) {
                    fyuseId = uploadedFyuseId
                }

                override fun onFileReady(path: String?) {
                    result.set(
                        Result.success(
                            buildData(
                                Data.Builder()
                                    .putBoolean("result_success", true)
                                    .putString("result_fyuse_id", fyuseId)
                                    .putString("result_session_id",
                                        sessionId)
                                    .putString("result_path", path)
                            )
                        )
                    )
                    // With the SUCCESS_MESSAGE reason neither catch block calls handleError, so
                    // the final cleanup shuts the uploader down instead.
                    job.cancel(SUCCESS_MESSAGE)
                }

            }

            try {
                val uploader = SessionShareUploader(
                    this, inputData, listener
                )
                // Running under job lets any callback stop both the upload and the timeout.
                val uploadJob = async(Dispatchers.IO + job) {
                    try {
                        job.start()
                        uploader.startUpload()
                        // Reached only if job is still active after TIMEOUT_MS.
                        delay(TIMEOUT_MS)
                        handleError(
                            514,
                            FyuseSDKException("timeout"), uploader, result
                        )
                    } catch (e: Exception) {
                        if (e.isFailure()) {
                            handleError(
                                515,
                                e, uploader, result
                            )
                        }
                    }
                }
                try {
                    // await can rethrow the child's cancellation, and the same message test
                    // applies here with code 516.
                    uploadJob.await()
                } catch (e: Exception) {
                    if (e.isFailure()) {
                        handleError(
                            516,
                            e, uploader, result
                        )
                    }
                }
                // When WorkManager has stopped the worker, error 513 is set with POLICY_FAIL
                // unless an outcome already exists.
                if (isStopped) {
                    val error = "cancel_reason"
                    if (!result.isDone) {
                        result.set(
                            asFailure(
                                513,
                                error, POLICY_FAIL
                            )
                        )
                    }
                    job.cancel()
                }
                // Finish the upload if no error handler has done so
                if (handled.getAndSet(false)) {
                    uploader.cancelUpload(true, false)
                }
            } catch (e: Exception) {
                // Covers failures that escape the inner handling, such as building the uploader;
                // no uploader is passed, so only the result can be set.
                handleError(
                    517,
                    e, null, result
                )
            }
            // NonCancellable lets the observer be removed even after the worker's coroutine is
            // cancelled.
            withContext(NonCancellable + Dispatchers.Main) {
                UploadManager.stateEventSourceLiveData.removeObserver(stateObserver)
            }

            // Blocks until one of the paths above has set the result.
            return@withContext result.get()
        }
    }

}
