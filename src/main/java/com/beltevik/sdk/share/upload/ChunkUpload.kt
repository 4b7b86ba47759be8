/*
 * Runs one upload of a file, or of a string when no file is given, as a streamed PUT through
 * NetworkManager. The data is sent either whole or as successive chunks starting at an offset.
 * start launches a coroutine on the IO dispatcher that calls performUpload, which hashes the
 * current chunk, builds the request URL, sends the bytes through streamUpload and checks the
 * server's JSON answer against the cached hash. The state field drives the flow: performUpload
 * sets WILL_RETRY both to retry a failure and to move on to the next chunk, and start keeps
 * calling performUpload while that holds and the job is active. Failures are mapped to numeric
 * codes and are either retried or passed to the listener through reportException.
 */
package com.beltevik.sdk.share.upload

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.FyuseSDKException
import com.beltevik.sdk.common.internal.coroutines.XorCodec
import com.beltevik.sdk.common.network.NetworkManager
import com.beltevik.sdk.common.network.NetworkStack
import com.beltevik.sdk.share.exception.ConnectionException
import com.beltevik.sdk.share.exception.ErrorCodedException
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.share.model.ShareUtils
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection.HTTP_OK
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.EnumSet
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.CoroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Single upload attempt for a whole file (or chunk of the file) or string.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ChunkUpload(
    val listener: UploadListener? = null, val file: File?, val json: String?, val flags: EnumSet<UploadFlag> = UploadFlag.defaultFlags,
    var offset: Long = -1, val url: String, private var sessionId: String?, private val uid: String? = null, private val cid: String? = null,
    parentJob: Job? = null
) : AutoCloseable, Cloneable, CoroutineScope {

    /**
     * Child of parentJob, so cancelling the parent stops this upload; every isActive check in this
     * class reads this job.
     */
    private val job: Job = Job(parentJob)
    /**
     * Moves from QUEUED to RUNNING in start, then to WILL_RETRY, SUCCESS, ERROR or END; isDone,
     * isInProgress and the retry loop all read it.
     */
    private var state = UploadState2.QUEUED
    /**
     * Raised once per pass of the loop in start; handleFailure stops scheduling retries once it
     * reaches MAX_RETRIES.
     */
    var retryCount = 0
    /**
     * Bytes to send from offset in the current pass; set in init and recomputed whenever
     * performUpload advances offset to the next chunk.
     */
    var chunkLength: Long
    /**
     * Size of the whole data, taken once at construction from the stream's available() count; it
     * is declared above init, so it is already set when chunkLength is computed.
     */
    private val totalSize: Long = availableBytes()
    /**
     * Grows by each buffer written in streamUpload and is reset to 0 by handleFailure, so after a
     * failed pass it no longer counts that pass's bytes.
     */
    var bytesSent: Long = 0

    /**
     * Hash of the current chunk, or of the whole data for a whole upload, compared with the server
     * response after a successful PUT; null when the data could not be read.
     */
    private var cachedContent: String? = null

    /**
     * With getChunkSize() returning 1000 and totalSize 2500, offset 0 gives chunkLength 1000,
     * offset 2000 gives 500 and offset -1 gives the whole 2500.
     */
    init {
        // a negative offset uploads everything at once
        chunkLength = if (offset >= 0) UploadScheduler.getChunkSize().coerceAtMost(totalSize - offset) else totalSize
    }

    /**
     * IO dispatcher plus this upload's own job, so the coroutine launched in start runs off the
     * main thread and is cancelled together with job.
     */
    override val coroutineContext
        get() = (Dispatchers.IO + job)

    /**
     * Called in performUpload after the server has confirmed the last chunk or the whole data.
     */
    private fun notifyChunkUploaded() {
        listener?.onChunkUploaded(this)
    }

    /**
     * QUEUED until start; RUNNING during a pass; WILL_RETRY when another pass is wanted; SUCCESS,
     * ERROR and END are the final states counted by isDone.
     */
    enum class UploadState2 {
        QUEUED, WILL_RETRY, RUNNING, SUCCESS, ERROR, END
    }

    ///////////////////////////////////////////////////////////////////////////
    // helper functions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * send some data to an URL with a streamed 'put' request
     *
     * @param ins     file to read data from or bytearray
     * @param url     upload
     * @param offset: offset to start at, or a negative value to send the whole stream
     * @return result holding the server response
     */
    private fun streamUpload(ins: InputStream, url: String, offset: Int = 0): UploadResult {
        // A negative offset means the whole stream is sent regardless of chunkLength.
        val magic = offset < 0
        val offsetct = offset.coerceAtLeast(0)
        // Written inside writeTo and read afterwards to compute the result's total, so it counts
        // only the bytes the writer actually wrote.
        var readBytes = 0
        try {
            // Full data size as an Int, re-read from a fresh stream; empty data fails with code
            // 212 before anything is sent.
            val dummyCt = availableBytes().toInt()
            if (dummyCt < 1) {
                val errorCode = 212
                return errorResult(errorCode, newConnectionErrorWithMessage(errorCode, "File 0"))
            }
            // The stream from openStream is a BufferedInputStream, so it is moved to the chunk
            // start here; a short skip fails with 217 and an IOException with 216.
            if (ins is BufferedInputStream) {
                try {
                    val offsetlong = offsetct.toLong()
                    if (offsetlong != ins.skip(offsetlong)) {
                        val errorCode = 217
                        return errorResult(errorCode, newConnectionErrorWithMessage(errorCode, "can't skip"))
                    }
                } catch (e: IOException) {
                    val errorCode = 216
                    return errorResult(errorCode, newConnectionError(errorCode, e))
                }
            }
            val writer: NetworkStack.BodyWriter<NetworkStack.ByteSink> = object : NetworkStack.BodyWriter<NetworkStack.ByteSink> {
                override fun writeTo(out: NetworkStack.ByteSink?) {
                    // Sized to the smaller of 16 KiB and what remains after the skip; if nothing
                    // remains the buffer is empty, the first read returns 0 and the loop ends at
                    // once.
                    val buffer = ByteArray(BUFFER_SIZE.coerceAtMost(ins.available()))
                    var numRead: Int
                    var doItAgain = true
                    // With a negative offset, data is sent until the stream ends. Otherwise
                    // reading stops once chunkLength bytes were written in this attempt (no read
                    // goes past it), at the end of the data, or when the job is cancelled.
                    while (isActive && (magic || readBytes < chunkLength) && doItAgain) {
                        // For a chunk the read length is capped at the bytes still owed, so with
                        // chunkLength 500 and a 16384-byte buffer only 500 bytes are read.
                        numRead = ins.read(buffer, 0, if (magic) buffer.size else minOf(buffer.size.toLong(), chunkLength - readBytes).toInt())
                        if (numRead <= 0) break
                        // Clamps a read that would run past the data size dummyCt and stops after
                        // writing it. Example: offset 2000, dummyCt 2500, readBytes 0 and numRead
                        // 600 would reach 2600, so numRead becomes 500.
                        if (offsetct + readBytes + numRead > dummyCt) {
                            numRead = dummyCt - readBytes - offsetct
                            doItAgain = false
                        }
                        out?.write(buffer, 0, numRead)
                        readBytes += numRead
                        // Accumulates across passes of this object until handleFailure resets it.
                        bytesSent += numRead

                        // forward progress to update the progress bar
                        listener?.onStarted()
                    }
                }
            }
            // A cancelled job fails with 223 before any request is made.
            if (!isActive) {
                val errorCode = 223
                return errorResult(errorCode, newConnectionError(errorCode, FyuseSDKException("interrupted")))
            }
            try {
                // The last argument is the whole size for a full upload and the configured chunk
                // size otherwise, not chunkLength.
                val responseConnection = NetworkManager.getInstance().stack.streamPutRequest(
                    url, null, writer, dummyCt, offsetct, if (magic) dummyCt.toLong() else UploadScheduler.getChunkSize()
                )
                return responseConnection.use { response ->
                    if (isActive && response != null) {
                        try {
                            val responseCode = response.available()
                            // Any value other than HTTP_OK fails with 220, after the URL and the
                            // value are logged.
                            if (responseCode != HTTP_OK) {
                                DLog.error(TAG, url)
                                DLog.error(TAG, responseCode.toString())
                                val errorCode = 220
                                errorResult(errorCode, newConnectionErrorWithMessage(errorCode, responseCode.toString()))
                            } else {
                                try {
                                    // The result's total is the absolute end position: offset 1000
                                    // plus 1000 bytes read gives 2000.
                                    createResult(
                                        true,
                                        response = response.readText(),
                                        total = offsetct.toLong() + readBytes
                                    )
                                } catch (auex: IOException) {
                                    // A failure while reading the body gives 219.
                                    DLog.error(TAG, auex.message)
                                    val errorCode = 219
                                    createResult(isSuccess = false, exception = newConnectionError(errorCode, auex), errorCode = errorCode)
                                }
                            }
                        } catch (e: IOException) {
                            // Any other IOException while handling the response gives 221; the
                            // response is closed in finally.
                            DLog.error(TAG, e.message)
                            val errorCode = 221
                            errorResult(errorCode, newConnectionError(errorCode, e))
                        } finally {
                            response.close()
                        }
                    } else {
                        // A job cancelled during the request, or no response object, fails with
                        // 224.
                        response?.close()
                        val errorCode = 224
                        errorResult(errorCode, newConnectionError(errorCode, FyuseSDKException("interrupted")))
                    }
                }
            } catch (e: IOException) {
                // An IOException raised by streamPutRequest itself gives 213.
                val errorCode = 213
                return errorResult(errorCode, newConnectionError(errorCode, e))
            }
        } catch (e: Exception) {
            // Any other exception in the method, including one from opening the stream for the
            // size, ends as 222.
            DLog.error(TAG, e.message)
            val errorCode = 222
            return errorResult(errorCode, newConnectionError(errorCode, e))
        }
    }

    /**
     * Outcome of one PUT: total is the end position reached, response the body text, and errorCode
     * stays 0 unless a failure set it.
     */
    class UploadResult constructor(
        val isSuccess: Boolean = false,
        val total: Long,
        val response: String = "",
        private val error: Exception? = null,
        val errorCode: Int = 0
    ) {

        /** The recorded failure, or a generic connection error if there is none. */
        val exception: Exception
            get() = error ?: ConnectionException("unknown")

        /**
         * Prints only the success flag and the body, not the error.
         */
        override fun toString(): String {
            return "Result $isSuccess $response"
        }
    }

    /**
     * Callers pass only the fields relevant to the outcome; the others keep the defaults false,
     * "", null, 0 and 0.
     */
    private fun createResult(
        isSuccess: Boolean = false, response: String = "", exception: Exception? = null, total: Long = 0, errorCode: Int = 0
    ): UploadResult {
        return UploadResult(isSuccess, total, response, exception, errorCode)
    }

    /**
     * Error code parsed from a server message, together with that message.
     */
    data class Error(val code: Int, val msg: String)

    /**
     * Opens and closes a separate stream on every call, so each call re-reads the current size of
     * the file or string.
     */
    private fun availableBytes(): Long {
        openStream().use {
            return it.available().toLong()
        }
    }

    private fun newConnectionError(errorCode: Int, e1: Exception): ConnectionException {
        return newConnectionErrorWithMessage(errorCode, e1.message)
    }

    /**
     * The message is the code followed by the text; for example, 213 and "timeout" give "213
     * timeout", and a null text prints as "null".
     */
    private fun newConnectionErrorWithMessage(code: Int, msg: String?): ConnectionException {
        return ConnectionException("$code $msg")
    }

    /**
     * hash a chunk of the file or str, or all of it, and cache the result
     *
     * @param offset to start, or a negative value to hash the whole data
     * @param length length of chunk
     * @return hash as string, or null if the data could not be read
     */
    @Synchronized
    private fun readChunk(offset: Long, length: Long = chunkLength): String? {
        // A whole-data hash (negative offset) is computed once and reused on later passes, while a
        // chunk hash is recomputed every time because the chunk changes as offset advances.
        if (cachedContent == null || offset >= 0) {
            try {
                val content = openStream().use { ins ->
                    if (availableBytes() == 0L) throw IOException("empty")
                    if (offset < 0) {
                        ShareUtils.hashStream(ins)
                    } else {
                        ShareUtils.hashStreamChunk(ins, offset, length)
                    }
                }
                // Stored here too, so the cache holds the new hash even before the caller assigns
                // the returned value.
                cachedContent = content
            } catch (e: IOException) {
                return null
            }
        }
        return cachedContent
    }

    /**
     * Wraps the XorCodec encoding of the file name in double slashes; used in place of the plain
     * name in error messages.
     */
    private fun File.getObfuscatedName(): String {
        return "//" + XorCodec.encodeWithVersion(name) + "//"
    }

    /**
     * Matches the whole message case-insensitively, so a message that only contains one of these
     * texts, or carries extra text, falls to 201; an empty message also gives 201.
     */
    private fun errorCodeFor(msg: String): Int {
        // map the server message to an error code
        return when (msg.uppercase()) {
            "invalid user".uppercase() -> 250
            "invalid owner".uppercase() -> 251
            "foreign fyuse".uppercase() -> 252
            "missing id".uppercase() -> 253
            "Session not found".uppercase() -> 254
            "Fyuse does not exist".uppercase() -> 255
            "missing uid or cid".uppercase() -> 256
            "invalid key supplied".uppercase() -> 257
            "File not found".uppercase() -> 258
            "File size out of limits".uppercase() -> 259
            "Could not read put data".uppercase() -> 260
            "Error saving file".uppercase() -> 261
            "Something is wrong with the filesize".uppercase(), "Something is very wrong with the filesize".uppercase() -> 262
            "No chunk specified".uppercase() -> 263
            "No valid filehandle found".uppercase() -> 265
            "too large file".uppercase() -> 266
            "Could not find extra info".uppercase() -> 267
            "only jpg, heif and png allowed".uppercase() -> 268
            "Invalid path".uppercase() -> 269
            "could not find remote path".uppercase() -> 270
            "non multipart upload".uppercase() -> 271
            "tags json not found".uppercase() -> 272
            "empty tag file specified, or invalid filesize".uppercase() -> 273
            "no json sent".uppercase() -> 274
            "Image with name".uppercase() -> 275
            "File with name".uppercase() -> 276
            "Error occured while uploading data to S3".uppercase() -> 277
            "tags failed to be pushed to S3".uppercase() -> 278
            else -> 201
        }
    }

    /**
     * Failed result with total 0 and an empty body.
     */
    private fun errorResult(errorCode: Int, exception: Exception): UploadResult {
        return createResult(isSuccess = false, exception = exception, errorCode = errorCode)
    }

    /**
     * Returns after logging when the upload was closed or its job cancelled, leaving state
     * unchanged. Otherwise it marks ERROR; essential uploads report the failure to the listener,
     * and the others only report chunkLength bytes as sent.
     */
    private fun reportException(errorCode: Int, exception: Exception) {
        if (exception is FileNotFoundException) {
            DLog.debug(TAG, "sendException FileNotFoundException: $errorCode %s", exception.message)
        } else {
            DLog.error(TAG, "sendException $errorCode ${exception.message}")
        }
        if (isStopped()) {
            return
        }

        state = UploadState2.ERROR
        listener?.let {
            if (isEssential()) {
                listener.onChunkFailed(errorCode, exception, this)
            } else {
                // non-essential uploads count their bytes as sent anyway
                listener.onBytesSent(chunkLength)
            }
        }
    }

    companion object {
        private val TAG = ChunkUpload::class.java.simpleName
        /**
         * Codes meaning the data itself was rejected. performUpload checks these before
         * FATAL_CODES, so 258, 259 and 260, which appear in both lists, are reported with the file
         * name rather than the server text.
         */
        private val FILE_WRONG_CODES = arrayOf(258, 259, 260, 262)
        /**
         * Codes that are reported at once, without a retry.
         */
        private val FATAL_CODES: Array<Int> = arrayOf(
            250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 263, 265, 266, 267, 268, 269, 270, 271,
            272, 273, 274, 275, 276
        )
        /**
         * Codes retried with their own code kept; any other code that is in neither list, such as
         * 201, is retried as 203.
         */
        private val RETRY_CODES = arrayOf(261, 277, 278)

        /**
         * A true value for this config key turns retries off; otherwise up to DEFAULT_MAX_RETRIES
         * are allowed. That constant is inlined, so reading it before its declaration still yields
         * 5.
         */
        private val MAX_RETRIES = if (FyuseSDK.getConfig().getBoolean("b1bd9d888e2fb65b72f5df9cd9b50b31", false)
        ) 0 else DEFAULT_MAX_RETRIES
        private const val REMOVED_TAGS_TEXT = "removed tags"

        private const val FILESIZE_KEY = "filesize"
        private const val DEFAULT_MAX_RETRIES = 5
        /**
         * Upper bound on the read buffer in streamUpload.
         */
        private const val BUFFER_SIZE = 16 * 1024

        /**
         * Returns the server's filesize field when it is present and readable as a long, otherwise
         * keeps total.
         */
        private fun readFileSize(total: Long, jsonObject: JSONObject): Long {
            var result = total
            try {
                result = jsonObject.getLong(FILESIZE_KEY)
            } catch (ignored: JSONException) {
            }
            return result
        }
    }

    private fun Error.isRetryError(): Boolean {
        return RETRY_CODES.contains(code)
    }

    private fun Error.isFileWrong(): Boolean {
        return FILE_WRONG_CODES.contains(code)
    }

    private fun Error.isFatalError(): Boolean {
        return FATAL_CODES.contains(code)
    }

    /**
     * Wraps errorCodeFor so that the message and its code travel together.
     */
    private fun parseError(response: String): Error {
        val errorCode = errorCodeFor(response)
        return Error(errorCode, response)
    }

    fun isSuccess(): Boolean {
        return state == UploadState2.SUCCESS
    }

    /**
     * Returns quietly once stopped. It resets bytesSent and calls onStarted so listeners see the
     * dropped progress. An upload already pending a retry is left alone; an essential one below
     * MAX_RETRIES is marked WILL_RETRY if it is in progress; any other case goes to
     * reportException. Example: with 5 retries allowed, retryCount 5 is reported.
     */
    private fun handleFailure(errorCode: Int, e: Exception) {
        if (isStopped()) {
            return
        }
        DLog.info(TAG, "state: $state")
        bytesSent = 0
        listener?.onStarted()
        if (isRetryPending()) {
            return
        }
        if (isEssential() && retryCount < MAX_RETRIES) {
            // we would have to start from the beginning
            if (isInProgress) {
                DLog.warn(TAG, "RETRY uploading (level 3) attempt: $retryCount")
                state = UploadState2.WILL_RETRY
            }
        } else {
            reportException(errorCode, e)
        }
    }

    /**
     * Reads the file when one is set, otherwise the UTF-8 bytes of json, or no bytes when both are
     * null; a missing file throws FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    private fun openStream(): BufferedInputStream {
        return file?.let { BufferedInputStream(FileInputStream(it)) }
            ?: BufferedInputStream(ByteArrayInputStream((json ?: "").toByteArray(StandardCharsets.UTF_8)))
    }

    /**
     * True only while the job is still active, so a cancelled upload never counts as pending.
     */
    private fun isRetryPending() = (state == UploadState2.WILL_RETRY) && isActive

    /**
     * Either close was called or the job was cancelled; both make result handling stop early.
     */
    private fun isStopped() = (state == UploadState2.END) || !isActive

    private fun isEssential() = flags.contains(UploadFlag.ESSENTIAL)

    /**
     * Launches the upload and retries it while a retry is pending.
     */
    fun start(): Job {
        // Set before launching so that isInProgress is true as soon as start returns.
        state = UploadState2.RUNNING
        return launch(coroutineContext) {
            // Needs a session id or a uid; without both, the upload fails with 200 and no request
            // is made.
            if (sessionId == null && uid == null) {
                reportException(200, ErrorCodedException(200, "Can't upload without a session"))
                return@launch
            }
            performUpload()
            // A pending retry and a move to the next chunk both set WILL_RETRY, so this loop sends
            // every later chunk as well as every retry.
            while (isRetryPending() && isActive) {
                retryCount += 1
                state = UploadState2.RUNNING
                performUpload()
                // The pause comes after each repeated pass, before the state is checked again.
                delay(5000)
            }
            // Marks END unless SUCCESS or ERROR was reached, for example when the loop ended
            // because the job was cancelled.
            close()
        }
    }

    /**
     * One pass: hash, build the URL, PUT, then choose between success, next chunk, retry or
     * reported failure by setting state.
     */
    fun performUpload() {
        state = UploadState2.RUNNING
        try {
            cachedContent = readChunk(offset)
            // When uid is present, its URL-encoded form replaces sessionId in the uid parameter;
            // sessionId itself is appended as is.
            val uuid = if (uid.isNullOrEmpty()) sessionId else URLEncoder.encode(uid, "UTF-8")
            // Parameters are appended with '&', so they join a query already present in url.
            var ourl = "$url&id=$sessionId&uid=$uuid"
            if (!cid.isNullOrEmpty()) ourl += "&cid=" + URLEncoder.encode(cid, "UTF-8")
            if (offset >= 0) {
                // Example: offset 0, totalSize 2500 and chunkLength 1000 append
                // "&clear=1&offset=0&full=2500&length=1000"; a later chunk omits clear=1.
                if (offset == 0L) {
                    ourl += "&clear=1"
                }
                ourl += "&offset=" + offset + "&full=" + totalSize + "&length=" + chunkLength
            }
            openStream().use { ins ->
                val dr = streamUpload(ins, ourl, offset.toInt())
                var total = dr.total
                DLog.info(TAG, "finishedUploadWithResult: $state")
                // A close or cancellation during the PUT drops the result without any state
                // change.
                if (isStopped()) {
                    return
                }
                if (dr.isSuccess) {
                    try {
                        val jsonObject = JSONObject(dr.response)
                        if (offset >= 0) {
                            // For chunks, the server's filesize becomes the confirmed position; if
                            // it differs from offset plus chunkLength, the cached hash is
                            // recomputed from 0 with that length.
                            total = readFileSize(total, jsonObject)
                            if (total != offset + chunkLength) {
                                cachedContent = readChunk(0, total)
                            }
                        }
                        // A missing msg gives an empty string, which errorCodeFor maps to 201 and
                        // thus, when not accepted, to a retry with 203.
                        val errorMessage = if (jsonObject.has("msg")) jsonObject.getString("msg") ?: "" else ""
                        // The pass counts as accepted when the message mentions removed tags or
                        // ShareUtils.isHashInJson accepts cachedContent for this response.
                        if (errorMessage.contains(REMOVED_TAGS_TEXT) || ShareUtils.isHashInJson(cachedContent, jsonObject)) {
                            // Example: totalSize 2500, chunk size 1000 and a confirmed filesize
                            // 2000 set offset 2000 and chunkLength 500 for the next pass.
                            if (offset >= 0 && total < totalSize) {
                                // we are not caught up yet, continue with the next chunk
                                offset = total
                                chunkLength = UploadScheduler.getChunkSize().coerceAtMost(totalSize - offset)
                                state = UploadState2.WILL_RETRY
                                return
                            }
                            // No error
                            state = UploadState2.SUCCESS
                            try {
                                // The path callback fires only for file uploads; a JSON error here
                                // turns the state from SUCCESS into ERROR with code 204.
                                if (jsonObject.has("path")) {
                                    file?.let { listener?.onFileReady(it, jsonObject.getString("path")) }
                                }
                                notifyChunkUploaded()
                            } catch (e: JSONException) {
                                DLog.error(TAG, e.message)
                                val code = 204
                                reportException(code, e)
                            }
                        } else {
                            val errorResult = parseError(errorMessage)
                            // Checked before isFatalError; see FILE_WRONG_CODES.
                            if (errorResult.isFileWrong()) {
                                reportException(errorResult.code, ErrorCodedException(errorResult.code,
                                    "Something wrong with " + file?.getObfuscatedName()))
                            } else if (errorResult.isFatalError()) {
                                reportException(
                                    errorResult.code,
                                    ErrorCodedException(errorResult.code, errorMessage)
                                )
                            } else {
                                var errorCode: Int
                                val errorExc: FyuseShareException
                                // The three retry codes keep their own code; everything else that
                                // is not fatal, including 201, uses 203.
                                if (errorResult.isRetryError()) {
                                    errorCode = errorResult.code
                                    errorExc = FyuseShareException(
                                        "upload failed for " + (file?.getObfuscatedName())
                                    )
                                } else {
                                    errorCode = 203
                                    errorExc = FyuseShareException(
                                        "upload failed for " + file?.getObfuscatedName()
                                    )
                                }
                                handleFailure(errorCode, errorExc)
                            }
                        }
                    } catch (e: JSONException) {
                        // A body that is not JSON is treated as a retryable failure with 204.
                        handleFailure(204, FyuseShareException("upload failed for " + file?.getObfuscatedName()))
                    }
                } else {
                    // Transport failures from streamUpload carry their own code and exception.
                    handleFailure(dr.errorCode, dr.exception)
                }
            }
        } catch (e: RejectedExecutionException) {
            // 205 and 206 are reported directly without a retry; 206 covers a missing file from
            // openStream.
            val errorCode = 205
            reportException(errorCode, e)
        } catch (e: IOException) {
            val errorCode = 206
            reportException(errorCode, e)
        }
    }

    val isError: Boolean
        get() = state == UploadState2.ERROR

    /**
     * Final states only; RUNNING and WILL_RETRY are not done.
     */
    fun isDone(): Boolean {
        return state == UploadState2.SUCCESS || state == UploadState2.END || state == UploadState2.ERROR
    }

    /**
     * True unless DO_NOT_COUNT is set.
     */
    val isCounted: Boolean
        get() = !flags.contains(UploadFlag.DO_NOT_COUNT)

    /**
     * SLICE and MAGIC are only exposed through these properties and change nothing in this class.
     */
    val isSlice: Boolean
        get() = flags.contains(UploadFlag.SLICE)
    val isMagic: Boolean
        get() = flags.contains(UploadFlag.MAGIC)

    val isQueued: Boolean
        get() = state == UploadState2.QUEUED

    val isInProgress: Boolean
        get() = state == UploadState2.RUNNING || state == UploadState2.WILL_RETRY

    /**
     * Object.clone makes a shallow copy, so the copy shares the job, listener, flags set and file
     * with this upload, and starts with the same state, offset and counters.
     */
    public override fun clone(): ChunkUpload {
        return super.clone() as ChunkUpload
    }

    /**
     * Takes effect on the next performUpload, which reads sessionId when building the URL.
     */
    fun setSessionId(authKey: String?) {
        sessionId = authKey
    }

    /**
     * Set the state of this upload to end, unless it has already finished.
     */
    override fun close() {
        // Only changes state; the job is not cancelled here, so a pass already running keeps
        // going, and performUpload discards its result once it sees END.
        if (!isDone()) {
            state = UploadState2.END
        }
    }

    /**
     * Shows the state and the base URL, without the query parameters added by performUpload.
     */
    override fun toString(): String {
        return "$state $url"
    }

    enum class UploadFlag {
        ESSENTIAL,  // retried on failure, failures are reported to the listener
        SLICE,
        DO_NOT_COUNT,
        MAGIC;

        companion object {
            /**
             * Returns a new set on each access, so callers that modify it do not affect one
             * another.
             */
            @JvmStatic
            val defaultFlags: EnumSet<UploadFlag>
                get() = EnumSet.of(ESSENTIAL)

            @JvmStatic
            val noFlags: EnumSet<UploadFlag>
                get() = EnumSet.noneOf(UploadFlag::class.java)
        }
    }
}
