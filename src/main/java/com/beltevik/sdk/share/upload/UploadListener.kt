package com.beltevik.sdk.share.upload

import androidx.annotation.RestrictTo
import java.io.File

/**
 * Library-internal upload events; chunk success and failure arrive per chunk, and sent bytes
 * arrive separately.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface UploadListener {
    fun onStarted()
    fun onFileReady(file: File, path: String)
    /**
     * A chunk broadcasted successfully.
     */
    fun onChunkUploaded(successfulChunk: ChunkUpload)

    /**
     * A chunk failed to upload.
     */
    fun onChunkFailed(errorCode: Int, exception: Exception, chunkUpload: ChunkUpload)

    /**
     * Number of bytes sent.
     */
    fun onBytesSent(chunkLength: Long)
}
