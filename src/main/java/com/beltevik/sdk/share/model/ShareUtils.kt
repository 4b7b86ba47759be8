package com.beltevik.sdk.share.model

import com.beltevik.sdk.common.AuthenticationException
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.AuthManager
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.share.network.NetworkChecker
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.experimental.and
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

internal object ShareUtils {
    private const val TAG = "ShareUtils"
    private const val HASH_KEY = "hash"

    /**
     * Hashes a file from its start up to offset plus chunkSize bytes.
     *
     * @param file      the file to read from.
     * @param offset    offset added to chunkSize.
     * @param chunkSize bytes to read after offset.
     * @return the md5 hash string of the file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun hashFileChunk(file: File?, offset: Long, chunkSize: Long): String? {
        // A null file makes FileInputStream throw. use closes the stream even when hashing fails.
        return FileInputStream(file).use { hashStreamChunk(it, offset, chunkSize) }
    }

    /**
     * Will use an InputStream to provide data to a hash function.
     * To produce a md5 hash sum.
     *
     * @return a md5 hash or null in cases of errors.
     */
    @JvmStatic
    fun hashStream(inputStream: InputStream): String? {
        return try {
            // available() only estimates how many bytes can be read without blocking, so a stream
            // that delivers data in pieces may be hashed only partly.
            hashStreamChunk(inputStream, 0, inputStream.available().toLong())
        } catch (e: IOException) {
            // The stream length could not be estimated, so there is no hash to return.
            null
        }
    }

    /**
     * Will use an InputStream to provide data to a hash function.
     * To produce a md5 hash sum.
     *
     * @param inputStream the input stream to read from.
     * @param offset      offset added to chunkSize.
     * @param chunkSize   bytes to read after offset.
     * @return the md5 hash string of the stream.
     */
    @JvmStatic
    fun hashStreamChunk(
        inputStream: InputStream?,
        offset: Long,
        chunkSize: Long
    ): String? {
        if (inputStream == null) {
            return null
        }
        // Hashing always starts at byte 0, not at offset. For example, offset 1000 with chunkSize
        // 500 covers the first 1500 bytes.
        val stop = offset + chunkSize
        return try {
            val digest = MessageDigest.getInstance("md5")
            val b = ByteArray(16384)
            var toRead = 0
            var read = 0
            // Each read is capped at the bytes left before the limit, so no more than stop bytes
            // are hashed.
            while (read < stop && inputStream.read(b, 0, minOf(b.size.toLong(), stop - read).toInt()).also { toRead = it } > 0) {
                digest.update(b, 0, toRead)
                read += toRead
            }
            val messageDigest = digest.digest()
            val md5: StringBuilder = StringBuilder()
            for (i in messageDigest.indices) {
                // Signed bytes plus 256 give 128..383. Padding to three hex digits and dropping
                // the first one always leaves two digits: 10 gives "10a", then "0a"; -1 gives 255,
                // "0ff", then "ff".
                val h = ((messageDigest[i] and 0xFF.toByte()) + 256).toString(16).padStart(3, '0')
                md5.append(h.substring(1))
            }
            md5.toString()
        } catch (e: IOException) {
            DLog.e(TAG, "Unable to process file for MD5")
            null
        } catch (e: NoSuchAlgorithmException) {
            DLog.e(TAG, "Exception while getting Digest $e")
            null
        }
    }

    /**
     * Generates a hash of the entire file.
     */
    @Throws(IOException::class)
    fun hashFileWhole(file: File?): String? {
        return FileInputStream(file).use { hashStream(it) }
    }

    /**
     * Throws if the sdk is not properly initialized, otherwise authenticates where possible.
     */
    @JvmStatic
    @Throws(AuthenticationException::class)
    fun checkInitialized() {
        // Authentication is tried only when there is no access token. If the SDK is initialized
        // but cannot authenticate, this returns without throwing.
        if (AuthManager.getInstance().getAccessToken() == null) {
            if (AuthManager.getInstance().isNotInitialized()) {
                throw AuthenticationException("FyuseSDK not properly initialized")
            } else {
                if (AuthManager.getInstance().canAuthenticate()) {
                    AuthManager.getInstance().authenticate()
                }
            }
        }
    }

    /**
     * Makes sure the network connection is up.
     *
     * @throws FyuseShareException if the check fails.
     */
    @JvmStatic
    @Throws(FyuseShareException::class)
    fun startSharing() {
        NetworkChecker.checkConnected()
    }

    /**
     * Returns the active network type, or 0 if it could not be retrieved.
     */
    val networkType: Int
        get() {
            try {
                return NetworkChecker.getActiveNetworkType()
            } catch (e: Exception) {
                DLog.error(TAG, "Could not retrieve networkType", e)
            }
            // Any failure yields 0, so callers cannot tell a failure from a real network type of
            // 0.
            return 0
        }

    /**
     * Returns true if the hash of the server response is contained in currentUploadFileHash.
     * False otherwise.
     *
     * @param response the server response, expecting a json string.
     * @return true if contained, false otherwise.
     */
    fun isHashInResponse(currentUploadFileHash: String?, response: String): Boolean {
        if (currentUploadFileHash == null) {
            return false
        }
        // Malformed JSON is logged and treated as no match.
        try {
            val jsonObject = JSONObject(response)
            return isHashInJson(currentUploadFileHash, jsonObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns true if the hash of the server response is contained in currentUploadFileHash.
     * False otherwise.
     *
     * @param jsonObject the server response as json.
     * @return true if contained, false otherwise.
     */
    fun isHashInJson(currentUploadFileHash: String?, jsonObject: JSONObject): Boolean {
        if (currentUploadFileHash == null) {
            return false
        }
        try {
            if (jsonObject.has(HASH_KEY)) {
                val responseHash = jsonObject.getString(HASH_KEY)
                // This is a substring test, not equality. A response hash of "ab" matches a
                // current hash of "xabz".
                return currentUploadFileHash.contains(responseHash)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false
    }
}
