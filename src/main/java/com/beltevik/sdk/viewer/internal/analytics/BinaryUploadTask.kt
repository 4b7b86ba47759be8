/*
 * Posts a batch of bytes to an upload endpoint on whatever thread runs it, and turns the outcome
 * into a StoreCallback call. run() first picks the endpoint and sends the body through the network
 * manager's stack. It then maps the response status, and for status 200 the JSON body, to success,
 * batch counts, error or retry. notifyResult turns the private SUCCESS, ERROR and RETRY codes into
 * listener calls, and notifyCounts forwards per-batch counts. With no listener set, every outcome
 * is dropped.
 */
package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.common.network.NetworkManager
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * This is the task which takes a batch of bytes and sends it to the API.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class BinaryUploadTask @JvmOverloads constructor(
    val url: String? = null,
    val body: ByteArray,
    var listener: StoreCallback? = null
) : Runnable {

    override fun run() {
        try {
            // No point in submitting empty data
            if (body.size < 1) {
                // An empty body is reported as an error without any network call, so the listener
                // receives "Unknown error".
                notifyResult(ERROR)
                return
            }

            // A null url falls back to the SDK's default binary upload endpoint.
            val endpoint = url ?: ApiPaths.binaryUploadEndpoint()
            val response = NetworkManager.getInstance().stack.doPostByteArrayBody(endpoint, body)

            // use closes the response when the block exits, including on the early returns below.
            response.use {
                // An interrupted thread or a missing response is treated as transient and retried
                // rather than failed.
                if (Thread.currentThread().isInterrupted || response == null) {
                    notifyResult(RETRY)
                    return
                }

                try {
                    with(response) {
                        // The value returned by available() is what the branches below compare
                        // against HTTP status codes.
                        val code = available()
                        when (code) {
                            HttpURLConnection.HTTP_OK -> {
                                val res = readText()
                                try {
                                    val jsonObject = JSONObject(res)
                                    // A positive error flag is checked before success. With a
                                    // result object it yields a retry when ShouldRetry is true,
                                    // and otherwise an error carrying ErrMsg or the result's JSON
                                    // text. Without a result object, the raw body becomes the
                                    // error message.
                                    if (jsonObject.has("error") && jsonObject.getInt("error") > 0) {
                                        if (jsonObject.has("result")) {
                                            val objResult = jsonObject.getJSONObject("result")
                                            val errorMsg = if (objResult.has("ErrMsg")) {
                                                objResult.getString("ErrMsg")
                                            } else {
                                                objResult.toString()
                                            }
                                            val shouldRetry =
                                                objResult.has("ShouldRetry") && objResult.getBoolean("ShouldRetry")
                                            if (shouldRetry) {
                                                notifyResult(RETRY)
                                                return
                                            }
                                            notifyResult(ERROR, errorMsg)
                                            return
                                        }
                                        notifyResult(ERROR, res)
                                        return
                                    }
                                    // Example: {"success":1,"result":{"count":5,"errCount":1}}
                                    // calls onBatchResult(5, 0, 1), because a missing successCount
                                    // defaults to 0. A success flag without a result object
                                    // reports plain success.
                                    if (jsonObject.has("success") && jsonObject.getInt("success") > 0) {
                                        if (jsonObject.has("result")) {
                                            val jsonRes = jsonObject.getJSONObject("result")
                                            val count = if (jsonRes.has("count")) jsonRes.getInt("count") else 0
                                            val errCount = if (jsonRes.has("errCount")) jsonRes.getInt("errCount") else 0
                                            val successCount =
                                                if (jsonRes.has("successCount")) jsonRes.getInt("successCount") else 0
                                            notifyCounts(count, successCount, errCount)
                                        } else {
                                            notifyResult(SUCCESS)
                                        }
                                        return
                                    }
                                } catch (je: JSONException) {
                                    je.printStackTrace()
                                    // Unparseable JSON, or a flag or count that getInt cannot read
                                    // as a number, is a permanent error rather than a retry.
                                    notifyResult(ERROR)
                                    return
                                }
                            }

                            in 400..499 -> {
                                // 4xx responses are not retried, and the status code goes into the
                                // message.
                                notifyResult(ERROR, "Client error: $code")
                                return
                            }

                            in 500..599 -> {
                                // 5xx responses are treated as transient server failures.
                                notifyResult(RETRY)
                                return
                            }

                            else -> {
                                // Any other status, including other 2xx and 3xx codes, fails
                                // without a retry.
                                notifyResult(ERROR, "Other error: $code")
                                return
                            }
                        }
                    }
                } catch (e: IOException) {
                    // A read failure while handling the body is retried.
                    notifyResult(RETRY)
                    return
                }
            }
            // Reached only when a 200 body parses but has neither a positive error flag nor a
            // positive success flag; that case is reported as success.
            notifyResult(SUCCESS)
        } catch (ex: Exception) {
            // Any other exception, such as one thrown by the network call, maps to a retry.
            notifyResult(RETRY)
        }
    }

    /**
     * Batch counts go to onBatchResult instead of onSuccess.
     */
    private fun notifyCounts(count: Int, successCount: Int, errCount: Int) {
        listener?.onBatchResult(count, successCount, errCount)
    }

    private fun notifyResult(result: Int, recoverySuggestion: String? = null) {
        // Without a listener the result is dropped.
        with(listener ?: return) {
            when (result) {
                RETRY -> onRetry()
                ERROR -> {
                    recoverySuggestion?.also {
                        onError(it)
                    } ?: onError("Unknown error")
                }

                SUCCESS -> onSuccess()
            }
        }
    }

    private companion object {
        private const val DEBUG_ENABLED = false
        private const val BINARY_TYPE = "SBin"
        /**
         * These private codes only select which listener callback notifyResult invokes.
         */
        private const val SUCCESS = 0
        private const val ERROR = 1
        private const val RETRY = 2
    }
}
