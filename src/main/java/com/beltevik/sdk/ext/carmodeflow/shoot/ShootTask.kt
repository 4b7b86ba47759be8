/*
 * Takes a picture on a CameraDevice2, downloads it, saves it locally and returns it as a decoded
 * photo. shootAndFetch suspends until the capture callback reports completion or an error, then
 * passes the captured file id to downloadPhoto. downloadPhoto fetches the bytes on the IO
 * dispatcher and turns the byte counts it receives into percentages. It writes the image and its
 * yaw, roll and pitch to fixed files in the target folder, then asks the camera to delete its
 * copy. Every path that does not end in a decoded photo yields FailureResult.
 */
package com.beltevik.sdk.ext.carmodeflow.shoot

import android.graphics.BitmapFactory
import android.util.JsonWriter
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.carmodeflow.camera.storage.CameraDevice2
import com.beltevik.sdk.ext.carmodeflow.camera.storage.CaptureCallback
import com.beltevik.sdk.ext.carmodeflow.camera.storage.CaptureCallbackAdapter
import com.beltevik.sdk.ext.carmodeflow.camera.storage.ProgressListener
import com.beltevik.sdk.ext.carmodeviewer.model2.ThetaPhoto
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "ShootTask"

suspend fun CameraDevice2.shootAndFetch(targetFolder: File, progress: ((percent: Int) -> Unit)? = null): ShootResult {
    val captured = suspendCoroutine<ShootResult> { continuation ->
        var fileId: String? = null
        try {
            this.takePicture(object : CaptureCallback {

                override fun onCaptureComplete() {
                    val fileIdLocal = fileId
                    if (fileIdLocal != null) {
                        DLog.debug(TAG, "CaptureComplete")
                        continuation.resume(ShootResult.CapturedResult(fileId = fileIdLocal))
                    } else {
                        continuation.resume(ShootResult.FailureResult)
                    }
                }

                override fun onFileCaptured(latestCapturedFileId: String?) {
                    fileId = latestCapturedFileId
                    DLog.debug(TAG, "imageAdd:FileId $latestCapturedFileId")
                }

                override fun onStatusChanged(value: Boolean) {
                    DLog.debug(TAG, if (value) "takePicture:FINISHED" else "takePicture:IN PROGRESS")
                }

                override fun onError(errorMessage: String) {
                    DLog.error(TAG, "failed to take the picture: $errorMessage")
                    continuation.resume(ShootResult.FailureResult)
                }
            })
        } catch (e: Exception) {
            // An exception thrown by takePicture itself resumes with ErrorResult.
            continuation.resume(ShootResult.ErrorResult)
        }
    }

    // ErrorResult and FailureResult both collapse into FailureResult here, so callers cannot tell
    // them apart.
    if (captured !is ShootResult.CapturedResult) {
        return ShootResult.FailureResult
    }

    return downloadPhoto(captured.fileId, targetFolder, progress)
}

private suspend fun CameraDevice2.downloadPhoto(
    fileId: String,
    targetFolder: File,
    progress: ((percent: Int) -> Unit)? = null
): ShootResult {
    // Fixed names mean each shoot overwrites the previous image and metadata in the same folder.
    val thetaImageFile = File(targetFolder, "THETA.jpg")
    val thetaImageDataFile = File(targetFolder, "THETA.json")

    var currentProgress = 0L
    var totalSize = 0L
    val result = withContext(Dispatchers.IO) {
        try {
            this@downloadPhoto.downloadFile(fileId, object : ProgressListener {
                override fun onSizeChanged(size: Int) {
                    // Chunk sizes are summed, so the progress is cumulative; percentages are
                    // reported only once the total is known, e.g. 500 bytes of 2000 gives 25.
                    currentProgress += size
                    if (totalSize != 0L) {
                        val currentProgressPercent = (currentProgress * 100 / totalSize).toInt()
                        progress?.invoke(currentProgressPercent)
                        DLog.debug(TAG, "Current transfer progress: $currentProgressPercent")
                    }
                }

                override fun onTotalSizeKnown(size: Long) {
                    totalSize = size
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // A download exception becomes null and is then treated like missing data.
            null
        }
    }

    if (result?.rawData == null) {
        return ShootResult.FailureResult
    }

    //now, let's save the result
    return withContext(Dispatchers.IO) {
        try {
            FileOutputStream(thetaImageFile).use {
                it.write(result.rawData)
                it.flush()
            }

            // An empty file after writing is treated as a failed write and sent to the outer
            // catch.
            if (thetaImageFile.length() <= 0) {
                throw IOException("Could not write theta file")
            }

            try {
                //also write image details
                FileOutputStream(thetaImageDataFile).use {
                    val writer = JsonWriter(OutputStreamWriter(it, "UTF-8"))
                    writer.beginObject()
                        .name("yaw").value(result.yaw)
                        .name("roll").value(result.roll)
                        .name("pitch").value(result.pitch)
                        .endObject()
                    writer.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                thetaImageDataFile.delete()
            }

            withContext(Dispatchers.IO) {
                // The camera copy is removed only after the local image was written; its
                // completion is only logged and does not affect the result.
                this@downloadPhoto.deleteFile(fileId, object : CaptureCallbackAdapter() {
                    override fun onCaptureComplete() {
                        DLog.debug(TAG, "finished deleting the file from the theta device")
                    }
                })
            }

            // The bitmap is decoded from the same downloaded bytes, not read back from disk.
            val bitmap = BitmapFactory.decodeByteArray(result.rawData, 0, result.rawData?.size ?: 0)
            ShootResult.PhotoResult(ThetaPhoto(bitmap, result.yaw, result.pitch, result.roll))
        } catch (e: Exception) {
            thetaImageDataFile.delete()
            ShootResult.FailureResult
        }
    }
}
