/*
 * Tells whether a file was already uploaded by looking for its marker file. The instance property
 * hashes the file only when no md5 was supplied, while the static check always hashes. An
 * IOException while hashing counts as not uploaded.
 */
package com.beltevik.sdk.ext.sessionshare.session.cache

import androidx.annotation.RestrictTo
import com.beltevik.sdk.share.model.ShareUtils
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

// A file counts as uploaded when a marker "<path>.<md5>" exists beside it.
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@Deprecated("Legacy checking of uploaded state of file")
class UploadMarker @JvmOverloads constructor(var file: File, var md5: String? = null) {
    val isUploaded
        get() = try {
            // A supplied md5 skips hashing; for example, md5 "abc" for /x/a.mp4 checks
            // /x/a.mp4.abc.
            val hash = md5 ?: ShareUtils.hashFileWhole(file)
            File("${file.absolutePath}.$hash").exists()
        } catch (e: IOException) {
            false
        }

    companion object {
        @JvmStatic
        fun isUploaded(file: File?) = try {
            // A null file gives false without any hashing.
            file?.let {
                File("${file.absolutePath}.${ShareUtils.hashFileWhole(file)}").exists()
            } ?: false
        } catch (e: IOException) {
            false
        }

    }
}
