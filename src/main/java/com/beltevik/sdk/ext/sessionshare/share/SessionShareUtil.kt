/*
 * Removes a session's upload from the server, then clears its local upload record. The session is
 * loaded from the file and its remote id is read. If the session is missing or the id is empty,
 * the listener gets an error. Otherwise a delete request runs, and on success the session is
 * reloaded off the main thread and its upload reset. The listener is then given the remote id on
 * the main thread.
 */
package com.beltevik.sdk.ext.sessionshare.share

import com.beltevik.sdk.common.FyuseSDKException
import com.beltevik.sdk.common.internal.coroutines.AppCoroutineScope
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.share.ActionListener
import com.beltevik.sdk.share.ShareRequests
import com.beltevik.sdk.share.exception.FyuseShareException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import proguard.KeepLib

@KeepLib
object SessionShareUtil {

    /**
     * Deletes an uploaded session from the server and then resets its upload locally.
     *
     * @param listener listener to receive the delete result.
     */
    @JvmStatic
    @Throws(FyuseSDKException::class)
    fun deleteRemoteSession(file: File, listener: ActionListener) {
        val session = Session.loadExisting(file)

        if (session == null) {
            listener.onError(
                FyuseShareException("Cannot delete a non uploaded session from the server")
            )

            return
        }

        session.use {
            val remoteSessionId = session.getSessionId()

            if (remoteSessionId.isNullOrEmpty()) {
                listener.onError(
                    FyuseShareException("Cannot delete a non uploaded session from the server")
                )

                return
            }

            ShareRequests.deleteFyuseInSession(
                remoteSessionId,
                object : ActionListener {
                    override fun onError(exception: FyuseShareException) {
                        listener.onError(exception)
                    }

                    override fun onSuccess(fyuseId: String) {
                        AppCoroutineScope.launch(Dispatchers.IO) {
                            // The session is reloaded because the first instance is closed once
                            // its use block ends. If loading returns null, the reset is skipped
                            // but success is still reported.
                            Session.loadExisting(file)?.use { reloaded -> reloaded.resetUpload() }

                            withContext(Dispatchers.Main) { listener.onSuccess(remoteSessionId) }
                        }
                    }
                }
            )
        }
    }
}
