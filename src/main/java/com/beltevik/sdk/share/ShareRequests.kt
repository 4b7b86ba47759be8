package com.beltevik.sdk.share

import com.beltevik.sdk.common.AuthenticationException
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.FyuseSDKException
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.internal.AuthManager
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.common.network.Handle
import com.beltevik.sdk.common.network.NetworkManager
import com.beltevik.sdk.common.network.Response
import com.beltevik.sdk.common.network.ResponseCallback
import com.beltevik.sdk.common.util.UidUtil
import com.beltevik.sdk.share.model.ShareUtils
import com.beltevik.sdk.share.request.ShareRequests as ShareRequestStore
import com.beltevik.sdk.share.exception.FyuseShareException
import java.io.File
import java.io.IOException
import java.util.HashMap
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

/**
 * Class that holds static methods to work with shares.
 */
object ShareRequests {
    @Throws(FyuseSDKException::class)
    private fun checkShareEnabled() {
        val context = FyuseSDK.getContext()
        // True when the context is null or restricted, so only a non-null, unrestricted context
        // passes.
        if (context?.isRestricted != false) {
            throw FyuseShareException("Context is null")
        }
        ShareUtils.startSharing()
        AuthManager.getInstance().validate()
        if (AuthManager.getInstance().isComponentDisabled("share")) {
            throw AuthenticationException("share component is disabled.")
        }
    }

    /**
     * Asynchronous and non blocking method to delete a fyuse from the server.
     *
     * @param uid      uid of the fyuse to be deleted.
     * @param listener Log the response of the delete request
     */
    @JvmStatic
    @Throws(FyuseSDKException::class)
    fun deleteFyuse(uid: String?, listener: ActionListener?) {
        requestDelete(uid, false, listener)
    }

    @Throws(FyuseSDKException::class)
    private fun requestDelete(uid: String?, session: Boolean, listener: ActionListener?) {
        // Exceptions from these checks are thrown to the caller and never reach the listener.
        checkShareEnabled()
        // A null or empty uid, or one containing "/", is rejected without sending anything. It
        // goes to onError if there is a listener and is thrown otherwise.
        if (uid.isNullOrEmpty() || uid.contains("/")) {
            listener?.onError(FyuseShareException("bad uid"))
                    ?: throw FyuseShareException("bad uid")
            return
        }
        // An IllegalStateException from the path lookup is rethrown as FyuseShareException with
        // only its message kept.
        val path: String = try {
            if (session) ApiPaths.getSessionDeletePath() else ApiPaths.getDeletePath()
        } catch (e: IllegalStateException) {
            throw FyuseShareException(e.message)
        }

        // record the pending delete before sending the request
        ShareRequestStore.delete(uid)

        val params = HashMap<String, String>()
        params["uid"] = uid
        NetworkManager.getInstance().stack.doPostRequest(path, null, params, DeleteResponseHandler(listener, uid))
    }

    /**
     * This method checks whether an uploaded Fyuse exists on the Fyuse cloud.
     *
     * @param uid      - uid of the Fyuse to be checked.
     * @param listener - The listener that will be notified about result of the check.
     */
    @JvmStatic
    @Throws(FyuseSDKException::class)
    fun checkExists(uid: String?, listener: ActionListener?): Handle<*>? {
        checkShareEnabled()
        // The share checks run first, so their failures are thrown here rather than reported
        // through the returned handle.
        return UidUtil.existsRemoteFyuse(uid, object : UidUtil.ExistsCallback {
            override fun onExisting(uid: String) {
                listener?.onSuccess(uid)
            }

            override fun onNotExisting(exception: FyuseSDKException) {
                // Other SDK exceptions are wrapped, so the listener always receives a
                // FyuseShareException.
                listener?.onError(if (exception is FyuseShareException) exception else FyuseShareException(exception))
            }
        })
    }

    /**
     * Deletes an uploaded fyuse file from the server and clears its stored id on success.
     *
     * @param listener Log the response of the delete request
     */
    @Throws(FyuseSDKException::class)
    fun deleteFyuseFile(file: File?, listener: ActionListener) {
        val fyuseId = InternalFyuseUtils.getFyuseId(file)
        // An empty stored id marks the file as never uploaded; no request is sent.
        if (fyuseId.isNullOrEmpty()) {
            listener.onError(FyuseShareException("Cannot delete a non uploaded fyuse from the server"))
            return
        }
        // Wrapping the listener means the file's stored id is cleared only after a confirmed
        // deletion.
        deleteFyuse(fyuseId, DeleteFileListener(listener, file))
    }

    /**
     * Asynchronous and non blocking method to delete a fyuse from the server.
     * We are using the Fyuse cloud session path.
     *
     * @param uid      uid of the fyuse to be deleted.
     * @param listener Log the response of the delete request
     */
    @Throws(FyuseSDKException::class)
    fun deleteFyuseInSession(uid: String?, listener: ActionListener?) {
        requestDelete(uid, true, listener)
    }

    class DeleteFileListener(private val listener: ActionListener, private val file: File?) : ActionListener {
        override fun onSuccess(uid: String) {
            // Writing an empty id makes the file count as not uploaded for later calls.
            InternalFyuseUtils.writeFyuseId(file, "")
            listener.onSuccess(uid)
        }

        override fun onError(exception: FyuseShareException) {
            listener.onError(exception)
        }

    }

    /**
     * Class that parses the output from the delete request.
     */
    class DeleteResponseHandler(private val listener: ActionListener?, private val uid: String) : ResponseCallback<Response<*, *>> {
        @Throws(IOException::class)
        override fun onSuccess(result: Response<*, *>) {
            try {
                val json = result.readText()
                val resp = JSONObject(json!!)
                //msg "0" means the fyuse does not exist on the server
                if (resp.has("success") &&
                        resp.getInt("success") == 1 &&
                        resp.has("msg")) {
                    if ("0" != resp.getString("msg")) {
                        //it was successfully deleted
                        listener?.onSuccess(uid)
                        // Every parsed outcome closes the pending record with a status tag.
                        // Transport failures in onError leave it pending.
                        ShareRequestStore.deleteWithRid(uid, "success")
                    } else {
                        //not existing on the fyuse server
                        listener?.onError(FyuseShareException("does not exist: $uid"))
                        ShareRequestStore.deleteWithRid(uid, "notExists")
                    }
                } else {
                    listener?.onError(FyuseShareException(uid))
                    // The tag is the server's msg, or "error" when msg is absent.
                    ShareRequestStore.deleteWithRid(uid, resp.optString("msg", "error"))
                }
            } catch (e: JSONException) {
                listener?.onError(FyuseShareException(e.message))
                ShareRequestStore.deleteWithRid(uid, e.message)
            } finally {
                result.close()
            }
        }

        override fun onError(exception: IOException) {
            listener?.onError(FyuseShareException(exception.message))
        }
    }
}
