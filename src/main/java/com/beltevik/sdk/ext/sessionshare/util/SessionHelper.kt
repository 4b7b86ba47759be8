package com.beltevik.sdk.ext.sessionshare.util

import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.getSessionDir
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.isSessionFolder
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.isEmptySessionFolder
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.readImageDescription
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.cache.FyuseSession
import com.beltevik.sdk.ext.sessionshare.session.isSessionEmpty
import java.io.File
import kotlinx.coroutines.runBlocking
import proguard.KeepLib
import proguard.KeepName

@KeepName
object SessionHelper {

    /**
     * Loads the session stored in [file] and evaluates it, blocking the calling thread.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun isSessionEmptyBlocking(file: File): Boolean {
        // Blocks the calling thread until the suspending load finishes; the returned value is
        // whatever isSessionEmpty returns, false without a session.
        return runBlocking {
            // use closes the session even when isSessionEmpty throws.
            Session.loadExisting(file).use { session ->
                session?.isSessionEmpty() ?: false
            }
        }
    }

    @KeepLib
    @JvmStatic
    fun checkIfUploaded(file: File?): String? {
        return file.readImageDescription()
    }

    @KeepLib
    @JvmStatic
    fun getUploadKey(base: File): File? {
        return base.getSessionDir()
    }

    @KeepLib
    @JvmStatic
    fun isEmptySession(base: File?): Boolean {
        // A null base yields false; the cache check runs only when the folder check returns false.
        return base?.run {
            isEmptySessionFolder() || FyuseSession.isEmptySession(base)
        } ?: false
    }

    @KeepLib
    @JvmStatic
    fun isSession(base: File?): Boolean {
        return base.isSessionFolder()
    }

}
