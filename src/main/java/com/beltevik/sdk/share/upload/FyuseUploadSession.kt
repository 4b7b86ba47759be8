/*
 * Uploads one fyuse while it is still being processed: onPrepare starts SlicingProcessor, and the
 * listener callbacks report progress, record the slice total and push each finished slice into the
 * upload queue. Slices that arrive before a session id exists are held in slicesQueue and sent
 * when startQueuedUploads runs. runCurrentStep drives the steps specific to this session: fetch a
 * session id, wait for and queue the magic file, post the done request, optionally attach the
 * fyuse to a remote session, and then pick the follow-up step. The shared state is dataManager,
 * processItem, mainFyuseId and the activeCount and failedCount counters. When the uploaded-slice
 * count matches the slice total, setTagsDone(true) is called.
 */
package com.beltevik.sdk.share.upload

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.FyuseDescriptor
import com.beltevik.sdk.common.ext.internal.Constants
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.common.internal.AuthManager
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.common.internal.coroutines.UdiUtil
import com.beltevik.sdk.common.network.NetworkManager
import com.beltevik.sdk.common.network.Response
import com.beltevik.sdk.common.network.ResponseCallback
import com.beltevik.sdk.processor.FyuseQuality
import com.beltevik.sdk.processor.ProcessError
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.processor.ProcessedImageListener
import com.beltevik.sdk.processor.internal.job.MainFrameHelper
import com.beltevik.sdk.share.SimpleShareListener
import com.beltevik.sdk.share.exception.ErrorCodedException
import com.beltevik.sdk.share.exception.ServerException
import com.beltevik.sdk.share.upload.ChunkUpload.UploadFlag
import com.beltevik.sdk.share.upload.UploadSession.SessionInfo2
import com.beltevik.sdk.share.upload.UploadSession.UploadStep
import com.beltevik.sdk.share.model.FyuseSnapshot
import com.beltevik.sdk.share.model.ShareItem
import com.beltevik.sdk.share.model.ShareListener
import com.beltevik.sdk.share.util.isMeaningful
import beltevik.vislib.Fyuse
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.EnumSet
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.max
import kotlinx.coroutines.isActive
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs the upload steps of a single fyuse, including
 * [com.beltevik.sdk.share.upload.UploadSession.UploadStep.SendDone] and
 * [com.beltevik.sdk.share.upload.UploadSession.UploadStep.AddMainFyuseToSession].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal open class FyuseUploadSession(
    fileUri: Uri,
    shareListener: SimpleShareListener? = null,
    mainFyuseId: String?,
    sessionUid: String?,
    customIdentifier: String?,
    groupSnapshots: List<ShareItem>?,
    deletedGroupSnapshots: List<ShareItem>?,
    fyuseAssociation: List<FyuseSnapshot>?,
    fyusesToBeDeleted: List<String>?,
    tagsJson: String?,
    thetaTagJson: String?,
    sphericalImageFile: File?,
    fileTags: Collection<File>?,
    sessionName: String?,
    customJson: String?,
    private val enforceLoopClosed: Boolean = false,
    private val loopClosed: Boolean = false,
    private val fyuseQuality: FyuseQuality? = null,
    private val isPublic: Boolean,
    private val address: String?,
    private val description: String?,
    private val carDealerName: String?,
    private val carDealerId: String?,
    private val carBrandId: String?,
    private val carLotId: String?,
    private val carUserName: String?,
    private val shouldUploadRaw: Boolean = false,
    maxResShare: Boolean? = null
) : UploadSession(
    fileUri = fileUri,
    shareListener = shareListener,
    mainFyuseId = mainFyuseId,
    sessionUid = sessionUid,
    customIdentifier = customIdentifier,
    groupSnapshots = groupSnapshots,
    deletedGroupSnapshots = deletedGroupSnapshots,
    fyuseAssociation = fyuseAssociation,
    fyusesToBeDeleted = fyusesToBeDeleted,
    tagsJson = tagsJson,
    thetaTagsJson = thetaTagJson,
    sphericalImageFile = sphericalImageFile,
    fileTags = fileTags,
    sessionName = sessionName,
    customJson = customJson

) {
    // Elvis binds looser than ||, so a non-null maxResShare is used as is, and the config flag is
    // read only when maxResShare is null. The result decides both the processing resolution and
    // the "&ecmr=1" suffix in sendDone.
    private val useMaxResolution =
        maxResShare ?: false || FyuseSDK.getConfig().getBoolean(
            "a0287efca32badb300a54fbd9b70c2d8",
            false
        )

    // Holds slice indexes that uploadSlice deferred while waiting for authentication or a session.
    // It is a ConcurrentLinkedQueue, so offers from processor callbacks and the drain in
    // startQueuedUploads can interleave.
    private val slicesQueue = ConcurrentLinkedQueue<Int>()

    // Set from the processor's onDataAvailable callback. It is closed in onStart and cancelAll,
    // and every file lookup for uploads goes through it.
    private var dataManager: UploadDataManager? = null
    private var pending: Boolean = false
    // Handle returned by SlicingProcessor.prepareForUpload. It is cleared when processing finishes
    // or fails, and also by cancelProcess and exitUpload, so later cancels do nothing.
    private var processItem: ProcessItem? = null

    // READY_FOR_VIEW is not in this set, so processing that has only reached the viewable state
    // keeps its processItem.
    fun isFinishedState(pi: ProcessItem.ProcessState): Boolean {
        return (pi == ProcessItem.ProcessState.CANCELLED
                || pi == ProcessItem.ProcessState.READY_FOR_UPLOAD)
    }

    override fun onStart() {
        // The base start runs first, and then any data manager left over from an earlier run is
        // closed.
        super.onStart()
        dataManager?.close()
    }

    override fun onPrepare() {
        val listener: ProcessedImageListener =
            object : ProcessedImageListener {
                // set once the initial processing phase reports progress
                private var progressPhase = false

                override fun onProgress(item: ProcessItem?, progress: Float) {
                    // Each callback checks isActive first, so events from a processor that
                    // outlives the upload job are ignored.
                    if (!isActive) return
                    if (item != null && item.state == ProcessItem.ProcessState.INITIAL) {
                        progressPhase = true
                        // The value is progress*20/200, which is one tenth of the reported
                        // progress, truncated to an Int.
                        val phaseProgress = ((progress * 20) / 200).toInt()
                        if (currentProgress != phaseProgress && !item.isCancelled) {
                            setRetryCount(phaseProgress)
                            // Processing progress is added on top of chunkProgress, so the
                            // listener sees one combined figure.
                            shareListener?.onProgress(phaseProgress + chunkProgress)
                            resetActivity()
                        }
                    }
                }

                override fun onImageReady(
                    item: ProcessItem?,
                    frame: Int,
                    totalFrames: Int,
                    bitmap: Bitmap?,
                    matrix: Matrix?
                ) {
                    if (!isActive) return
                    item?.let { _ ->
                        if (isRunning()
                            && item.state != ProcessItem.ProcessState.CANCELLED
                            && !item.isCancelled
                            && totalFrames >= 1
                        ) {
                            var phaseProgress: Int
                            if (progressPhase) {
                                // When the progress phase has run, frames map to 10–20. For
                                // example, frame 5 of 10 gives (15*20)/20 = 15. Without the
                                // progress phase, frame 5 of 10 gives 5*20/10 = 10, which spans
                                // 0–20.
                                phaseProgress = ((frame + totalFrames) * 20) / (totalFrames * 2)
                            } else {
                                phaseProgress = (frame * 20) / totalFrames
                            }
                            if (currentProgress != phaseProgress && !item.isCancelled) {
                                setRetryCount(phaseProgress)
                                shareListener?.onProgress(phaseProgress + chunkProgress)
                                resetActivity()
                            }
                        }
                        (shareListener as? ShareListener)?.onProcessStateChanged(item.state)
                    }
                }

                override fun onSliceProcessed(
                    processItem: ProcessItem?,
                    sliceId: Int
                ) {
                    // Slices are uploaded only once the item is READY_FOR_VIEW or READY_FOR_UPLOAD
                    // and the job is still active.
                    if (processItem == null
                        || (processItem.state != ProcessItem.ProcessState.READY_FOR_VIEW
                                && processItem.state != ProcessItem.ProcessState.READY_FOR_UPLOAD)
                        || !isActive
                    ) {
                        return
                    }
                    uploadSlice(sliceId)
                }

                override fun onStateChanged(item: ProcessItem?, size: Int) {
                    if (item == null) return
                    if (item.state != ProcessItem.ProcessState.READY_FOR_VIEW
                        && item.state != ProcessItem.ProcessState.READY_FOR_UPLOAD
                    ) {
                        return
                    }
                    if (isActive) {
                        // The size reported at this state change becomes the slice total that
                        // uploadSlice's counter is compared against.
                        setSliceTotal(size)
                    }
                }

                override fun onComplete(item: ProcessItem?) {
                    if (item == null) return

                    (shareListener as? ShareListener)?.onProcessStateChanged(item.state)

                    if (item.state == ProcessItem.ProcessState.READY_FOR_UPLOAD) {
                        // Passes 20, the top of the 0–20 range that the progress callbacks use,
                        // once the item is ready for upload.
                        setRetryCount(20)
                    }
                    if (isFinishedState(item.state)) {
                        processItem = null
                    }
                }

                override fun onError(item: ProcessItem?, processError: ProcessError) {
                    if (isActive && item != null) {
                        // A user cancel, which cancelProcess also raises, exits with code 151 and
                        // the message "Overlapping share". Any other processing error exits with
                        // code 152 and carries the processor's message.
                        val cancelledByUser = processError == ProcessError.USER_CANCEL_REQUEST
                        val exitCode = if (cancelledByUser) {
                            151
                        } else {
                            152
                        }
                        val message = if (cancelledByUser) {
                            "Overlapping share"
                        } else {
                            processError.message
                        }
                        exitWithException(exitCode, ErrorCodedException(exitCode, message))
                    }
                    // The item is cleared even when the job is no longer active, so no later call
                    // reaches a failed processor.
                    processItem = null
                }

                override fun onDescriptorReady(fyuseItem: ProcessItem?, descriptor: FyuseDescriptor?) {

                }

                override fun onDataAvailable(fyuseItem: ProcessItem?, dm: FyuseDataManager) {
                    // Force the loop-closed flag requested by the caller onto the processed fyuse
                    if (enforceLoopClosed) {
                        try {
                            val fyuse = dm.bundle!!.fyuse
                            if (fyuse.isLoopClosed() != loopClosed) {
                                fyuse.setLoopClosed(loopClosed)
                            }
                        } catch (e: NullPointerException) {
                            error("FC not defined")
                        }
                    }
                    if (fyuseItem != null) {
                        (shareListener as? ShareListener)?.onProcessStateChanged(fyuseItem.state)

                        // The processor's data manager is wrapped so that upload file lookups such
                        // as fileFor and sliceFile go through it.
                        val dataMan = UploadDataManager(dm)
                        uploadSlice(dataMan.sliceCount)
                        dataManager = dataMan
                    } else {
                        warn("ProcessItem is null!")
                    }
                }
            }
            // If the Uri has no path, no processing starts, but listeners are still told the state
            // is INITIAL.
            val uri = fileUri.getPath()
            uri?.let {
                val sourceFile = File(it)
                processItem = SlicingProcessor.prepareForUpload(
                    sourceFile,
                    listener,
                    fyuseQuality,
                    useMaxResolution
                )
            }
        (shareListener as? ShareListener)?.onProcessStateChanged(ProcessItem.ProcessState.INITIAL)
    }

    override fun cancelAll() {
        super.cancelAll()
        // Closes the data manager after the base session cancels its uploads.
        dataManager?.close()
    }

    private fun setSliceTotal(size: Int) {
        // The slice total is stored in failedCount, and uploadSlice compares activeCount against
        // it.
        failedCount.set(size)
        // all slices may already have been uploaded
        if (activeCount.get() == failedCount.get()) {
            // This covers the order in which slices finish uploading before the total is known;
            // uploadSlice covers the reverse order.
            setTagsDone(true)
        }
    }

    private fun fetchSession() {
        val token = AuthManager.getCurrent().getToken()
        // Without a token, no request is sent. A running session moves to WaitForAuthentication,
        // and the retry state is reset either way.
        if (token.isNullOrEmpty()) {
            if (isRunning()) {
                moveToStep(UploadStep.WaitForAuthentication)
            }
            resetRetryState()
            return
        }

        val url = ApiPaths.path("session")
        val params = mutableMapOf<String, String>()
        description?.let { params.put("description", it) }
        // Privacy is sent as "1" for public and "0" otherwise. The description is included only
        // when it is set.
        params.put("privacy", if (isPublic) "1" else "0")
        NetworkManager.getInstance().stack.doPostRequest(url, null, params, object : ResponseCallback<Response<*, *>>() {
            override fun onSuccess(response: Response<*, *>) {
                response.use {
                    ignoreValue(it)
                }.let {
                    try {
                        if (isRunning() && it != null) {
                            // Only a running session parses the body. A parse failure exits with
                            // code 1, and a network failure exits with code 2.
                            processSessionResponse(JSONObject(it))
                        }
                    } catch (e: Exception) {
                        debug("JSON malformed. url: $url rsp:$it")
                        exitWithException(1, e)
                    }
                }
            }

            override fun onError(error: IOException) {
                exitWithErrorMessage(2, "network error while fetching session")
            }
        })
    }

    @Throws(JSONException::class)
    private fun processSessionResponse(json: JSONObject) {
        // On success, "msg" carries the new session id rather than a message.
        if (json.has("success") && json.getInt("success") > 0) {
            val sessionId = json.getString("msg")
            // This compares the id just received. On a
            // match the id is cleared and the upload exits with 150.
            if ("UPLOADS_OFF" == sessionId) {
                mainFyuseId = null
                exitWithException(150, ServerException("UPLOADS_OFF"))
                return
            }
            mainFyuseId = sessionId
            // Chunks already queued before the id arrived get the id now, so their uploads target
            // this session.
            propagateSessionId(sessionId)

            // A missing "path" is reported to the listener as an empty string.
            val path = if (json.has("path")) json.getString("path") else ""

            val listener = shareListener
            if (listener is ShareListener) {
                listener.onFyuseReady(sessionId, path)
            }

            // Advances only after the id is stored, because later steps and uploadSlice depend on
            // mainFyuseId.
            goToNextStep(true)

        } else {
            val logMessage: String
            if (json.has("msg")) {
                val msg = json.getString("msg")
                /*
                {"success":0,"msg":"invalid user"}
                {"success":0,"msg":"missing id"}
                {"success":0,"msg":"UPLOADS_OFF"}
                 */
                if (msg.contains("invalid user")) {
                    // An "invalid user" reply logs out a logged-in user before the upload exits
                    // with code 5.
                    if (AuthManager.getCurrent().isLoggedIn) {
                        AuthManager.getCurrent().logout()
                    }
                    exitWithErrorDetail(5, "Invalid user")
                    return
                } else if (msg.contains("missing id")) {
                    exitWithErrorDetail(4, msg)
                    return
                } else if (msg.contains("UPLOADS_OFF")) {
                    exitWithErrorDetail(150, msg)
                    return
                } else if (msg.contains("Session not found")) {
                    exitWithErrorDetail(4, msg)
                    return
                }
                logMessage = "Server responded with error while fetching session. $msg"
            } else {
                logMessage =
                        "Server responded with error while fetching session. $json"
            }

            // Any failure not matched above, including a reply without "msg", exits with code 4.
            exitWithErrorMessage(4, logMessage)
        }
    }

    private fun propagateSessionId(sessionId: String) {
        // Walks pendingChunks with an explicit iterator and updates each chunk in place.
        val iterator = pendingChunks.iterator()
        while (iterator.hasNext()) {
            iterator.next().updateSessionId(sessionId)
        }
    }

    override fun isEssentialMode() = pending

    public override fun isSecureMode(): Boolean {
        // Uses the loaded fyuse's loop-closed flag when one is available, and otherwise defers to
        // the base class.
        return currentFyuse()?.isLoopClosed() ?: super.isSecureMode()
    }

    private fun queueMagic() {
        // queue the magic file
        if (null != dataManager) {
            try {
                // The magic file is uploaded as an ESSENTIAL and MAGIC chunk tied to mainFyuseId
                // and customIdentifier, and it runs under the session's job.
                val magicUpload = ChunkUpload(
                    this, /* StepProvider */
                    dataManager!!.fileFor("fyuse.magic"), /* File */
                    null,
                    EnumSet.of(UploadFlag.ESSENTIAL, UploadFlag.MAGIC),
                    -1L,
                    ApiPaths.path("magic"),
                    mainFyuseId,
                    null,
                    customIdentifier,
                    job
                )

                // The chunk's length is added to the byte total before the chunk starts, so
                // progress accounts for it.
                setExtraBytes(totalBytes + magicUpload.chunkLength)
                activeChunks.offer(magicUpload)
                magicUpload.start()
                goToNextStep()

            } catch (e: FileNotFoundException) {
                // If the magic file is missing, the upload exits with code 10. If no data manager
                // is set, the step only logs and does not advance.
                exitWithErrorDetail(10, "no magic")
            }
        } else {
            warn("DataManager not yet set (2)")
        }
    }

    override fun extraBytes(): Int {
        // Falls back to the base value until a fyuse has been loaded.
        return currentFyuse()?.size?.height?.toInt() ?: super.extraBytes()
    }

    private fun currentFyuse(): Fyuse? {
        return dataManager?.bundle?.let { it.fyuse }
    }

    /**
     * Uploads the slices that were waiting for the session and queues the remaining fyuse files.
     */
    override fun startQueuedUploads() {
        super.startQueuedUploads()
        // Sends the slices that were deferred while waiting for authentication or a session.
        while (!slicesQueue.isEmpty()) {
            slicesQueue.poll()?.let {
                uploadSlice(it)
            }
        }

        val dm = dataManager
        if (dm != null) {
            // Per-fyuse side files follow. Tween is queued with the default flags of
            // queueFileWithUid; the others are queued with noFlags.
            queueFileWithUid(
                dm.fileFor("tween.magic") ,
                ApiPaths.path("tween")
            )
            queueFileWithUid(
                dm.fileFor("motion.dat"),
                ApiPaths.path("motion"),
                UploadFlag.noFlags
            )
            queueFileWithUid(
                dm.fileFor("offsets.dat"),
                ApiPaths.path("offsets"),
                UploadFlag.noFlags
            )
            queueFileWithUid(
                dm.fileFor("scenemodel.magic"),
                ApiPaths.path("scene"),
                UploadFlag.noFlags
            )
            if (shouldUploadRaw) {
                // A config flag picks the processed file over the raw file for the "dataraw"
                // upload. The ISD magic file is sent only together with it.
                queueFile(
                    if (FyuseSDK.getConfig().getBoolean("b15263494e111711498b8c6b0967599f", false))
                        dm.processedFile
                    else dm.rawFile,
                    ApiPaths.path("dataraw"),
                    UploadFlag.noFlags
                )
                queueFile(
                    dm.fileFor("isd_magic.dat"),
                    ApiPaths.path("isdmagicraw"),
                    UploadFlag.noFlags
                )
            }
        } else {
            warn("DataManager not yet set")
        }
    }

    @VisibleForTesting
    fun cancelProcess() {
        // Routes through the listener's onError with USER_CANCEL_REQUEST, so an active upload
        // exits with code 151 before the handle is cleared.
        processItem?.listener?.onError(processItem, ProcessError.USER_CANCEL_REQUEST)
        processItem = null
    }

    override fun runCurrentStep() {
        // Handle the upload steps specific to this session

        when (step) {
            UploadStep.FetchSession -> {
                fetchSession()
            }
            UploadStep.WaitForMagic -> {
                waitForMagic()
            }
            UploadStep.QueueMagic -> {
                queueMagic()
            }
            UploadStep.SendDone -> {
                sendDone()
            }
            UploadStep.AddMainFyuseToSession -> {
                attachMainFyuse()
            }
            // These steps do nothing here and wait for a callback or a chunk to move the session
            // on.
            UploadStep.DoneWasSent,
            UploadStep.UploadingMagicStage -> {
            }
            else -> {
                // All other steps are handled by the base session.
                super.runCurrentStep()
            }
        }
    }

    override fun exitUpload(cleanData: Boolean, automated: Boolean): Boolean {
        // Processing is cancelled before the base exit runs, so the processor stops producing
        // slices for a finished upload.
        processItem?.cancel()
        processItem = null
        return super.exitUpload(cleanData, automated)
    }

    private fun sendDone() {
        // "&ecmr=1" is appended when max resolution is in use and the longer side is at least
        // 2280. For example, 1920x2560 gives max = 2560, so the suffix is added; 1080x1920 gives
        // 1920, so it is not.
        val url = ApiPaths.fyuseUrl(mainFyuseId) + when (val fyuse = currentFyuse()) {
            null -> ""
            else -> when {
                useMaxResolution && max(fyuse.size.height, fyuse.size.width) >= 2280 -> "&ecmr=1"
                else -> ""
            }
        }
        val params = HashMap<String, String>()
        params.put("privacy", if (isPublic) "1" else "0")
        address?.let { params.put("address", it) }
        description?.let { params.put("description", it) }
        customIdentifier?.let { params.put("cid", it) }
        carDealerName?.let { params.put("car_dealername", it) }
        carDealerId?.let { params.put("car_dealerid", it) }
        carBrandId?.let { params.put("bid", it) }
        carLotId?.let { params.put("car_lotid", it) }
        carUserName?.let { params.put("car_username", it) }
        // "lp" is "1" followed by the MD5 of the fyuse's UDI. It is sent only when a fyuse and a
        // UDI exist.
        currentFyuse()?.let { it.getUdi()?.let { params.put("lp", "1" + FileUtils.md5Text(it)) } }
        val callback = object : ResponseCallback<Response<*, *>>() {
            override fun onSuccess(response: Response<*, *>) {
                with(response) {
                    // The body is read before the response is closed. A JSONException from
                    // handleDoneResponse, including one raised for a missing "success" or "c"
                    // field, exits with code 21.
                    with(readText()) {
                        close()
                        return try {
                            handleDoneResponse(this)
                        } catch (e: JSONException) {
                            exitWithErrorDetail(21)
                        }
                    }
                }
            }

            override fun onError(exception: IOException) {
                exitWithErrorMessage(22, exception.message)
            }
        }
        NetworkManager.getInstance().stack.doPostRequest(url, null, params, callback)
        // Advances as soon as the request is posted. The outcome is applied later by the callback
        // through handleDoneResponse.
        goToNextStep()
    }

    private fun waitForMagic() {
        // Waits until a slice total has been set, then moves on only once fyuse.magic exists on
        // disk. Otherwise the step stays where it is.
        if (failedCount.get() > 0) {
            try {
                val magic = dataManager?.fileFor("fyuse.magic")
                if (null != magic && magic.exists()) {
                    // magic is generated.
                    goToNextStep(true)
                }
            } catch (e: FileNotFoundException) {
            }

        }
    }

    @Throws(JSONException::class)
    private fun handleDoneResponse(doneMessage: String) {
        // A session that has already finished ignores a late done response.
        if (isFinished) {
            return
        }

        val fyuse = currentFyuse()
        if (null == fyuse) {
            warn("Fyuse not yet set (2)")
            return
        }

        val jsonObject = JSONObject(doneMessage)
        if (jsonObject.getInt("success") > 0) {
            // An "a" value of "no" exits with code 27. Any other value is taken as the session
            // hash.
            if (jsonObject.getString("a") != "no") {
                val sessionHash = jsonObject.getString("a")
                if (jsonObject.has("warnings")) {
                    warn(jsonObject.getString("warnings"))
                }

                if (jsonObject.has("fy")) {
                    val fyImage = jsonObject.getJSONObject("fy")

                    if (fyImage.has("f")) {
                        // If the server counted fewer frames than the fyuse has, the error is
                        // logged and the method returns without advancing or exiting.
                        val fileCount = fyImage.getInt("f")
                        if (fyuse.getFrameCount() > fileCount) {
                            error("Not everything was uploaded. " + fileCount + "/" + fyuse.getFrameCount())
                            return
                        }
                    }
                    if (fyImage.has("s")) {
                        val slices = fyImage.getJSONArray("s")
                        // Each server slice entry must be an array of at least [start, end] that
                        // matches the local slice. For example, 3 slices need "s" with 3 entries
                        // such as [[0,10],[11,20],[21,30]].
                        if (fyuse.getSliceCount() > slices.length()) {
                            error("Not everything was uploaded. " + slices.length() + "/" + fyuse.getSliceCount())
                            return
                        }
                        for (i in 0 until fyuse.getSliceCount()) {
                            val sliceInfo = slices.getJSONArray(i)
                            if (sliceInfo.length() < 2) {
                                error("The resulting meta data was incorrect.")
                                return
                            }
                            val startFrame = sliceInfo.getInt(0)
                            if (fyuse.getSlice(i).getStart_frame() != startFrame) {
                                error("Not everything was uploaded. " + startFrame + "/" + fyuse.getSlice(i).getStart_frame())
                                return
                            }
                            val endFrame = sliceInfo.getInt(1)
                            if (fyuse.getSlice(i).getEnd_frame() != endFrame) {
                                error("Not everything was uploaded. " + endFrame + "/" + fyuse.getSlice(i).getEnd_frame())
                                return
                            }
                        }
                    }
                }

                // It should be confirmed by server that all slices were uploaded
                mainFyuseId = sessionHash
                val instructions = jsonObject.getString("c")
                val deviceName = instructions
                var version: String? = null
                if (jsonObject.has("v")) {
                    version = jsonObject.getString("v")
                }
                // Field "c" is stored as the device name, and "v" is optional and stays null when
                // absent.
                setSessionInfo(SessionInfo2(sessionHash, deviceName, version))

                // With a remote session uid, the next step runs, which can be
                // AddMainFyuseToSession. Without one, the follow-up step is chosen directly.
                if (null != remoteSessionUid) {
                    goToNextStep(true)
                } else {
                    advanceAfterDone()
                }

            } else {
                exitWithErrorMessage(27, "Server NO")
            }
        } else {
            // A "success" value of zero or less exits with code 28.
            exitWithErrorMessage(28, "Error")
        }
    }

    private fun attachMainFyuse() {

        val id = mainFyuseId
        val sessionId = remoteSessionUid

        // Attaching needs both the fyuse id and the remote session uid. If either is missing, the
        // upload exits with code 127.
        if (null == id || null == sessionId) {
            exitWithErrorDetail(127, message = "should not be here")
        } else {
            val url = ApiPaths.attachPath(id, sessionId, null)

            NetworkManager.getInstance().stack.doPostRequest(url, null, HashMap(),
                    object : ResponseCallback<Response<*, *>>() {
                        override fun onSuccess(response: Response<*, *>) {
                            with(response) {
                                // Success requires available() to be 200 and a body starting with
                                // "{". Short-circuiting means the body is read only after the
                                // first check passes. Otherwise the upload exits with code 124,
                                // and a network error exits with code 123.
                                if (available() == 200 && readText().startsWith("{")) {
                                    advanceAfterDone()
                                } else {
                                    exitWithErrorDetail(124,
                                        message = "server error while attaching main")
                                }
                                close()
                            }
                        }

                        override fun onError(error: IOException) {
                            exitWithErrorDetail(123,
                                message = "network error while attaching main")
                        }
                    })
        }
    }

    private fun advanceAfterDone() {
        // The checks run in priority order. Group snapshots or any non-null tagsJson come first,
        // then an existing spherical image, then meaningful tags. This means that when the third
        // check is reached, tagsJson is already null.
        if (hasGroupSnapshots() || tagsJson != null) {
            setStep(UploadStep.FetchGroupSnapshotSession)
        } else if (sphericalImageFile != null && sphericalImageFile!!.exists()) {
            setStep(UploadStep.PrepareAfterDoneChunks)
        } else if (tagsJson.isMeaningful() || thetaTagsJson.isMeaningful()) {
            setStep(UploadStep.PrepareTagsJson)
        } else {
            // it is done.
            moveToStep(UploadStep.ExitWithSuccess)
        }
    }

    private fun uploadSlice(index: Int) {
        // Before a session id exists, the index is only queued. startQueuedUploads sends it later.
        if (step.matches(UploadStep.WaitForAuthentication) || step.matches(UploadStep.FetchSession)) {
            slicesQueue.offer(index)
            return
        }

        dataManager?.let { dm ->
            currentFyuse()?.let {
                // The URL marks whether MainFrameHelper treats this slice as the main one, and
                // always asks for raw=1.
                val isMain = if (MainFrameHelper.isMainFrame(it, index)) "1" else "0"
                var urlPath = "${ApiPaths.path("data")}&slice=$index&raw=1&main=${isMain}"

                // SDK version, UDI and device name are stamped on the fyuse before the slice is
                // queued. UDI and device name are set only when blank.
                it.setSdkVersion(FyuseSDK.getVersion())

                if (it.getUdi().isNullOrBlank()) {
                    it.setUdi(UdiUtil.getUdi())
                }

                if (it.getDeviceName().isNullOrBlank()) {
                    it.setDeviceName(FileUtils.getDeviceName())
                }

                // Fyuses taller than Constants.HD_SIZE get "&defer=1" added to the slice URL.
                if (it.size.height.toInt() > Constants.HD_SIZE.height) {
                    urlPath += "&defer=1"
                }

                queueFile(
                    file = dm.sliceFile(index),
                    path = urlPath,
                    flags = EnumSet.of(UploadFlag.ESSENTIAL, UploadFlag.SLICE)
                )
                // Counts queued slices. When the count reaches the total from setSliceTotal, tags
                // are marked done. For example, with a total of 4, the fourth slice triggers it.
                if (activeCount.incrementAndGet() == failedCount.get()) {
                    setTagsDone(true)
                }
            }
                ?: warn("Fyuse not yet set")

        }
                ?: warn("DataManager not yet set")
    }
}
