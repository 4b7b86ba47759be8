/*
 * Declares the library-internal contract for a connected camera: capturing, downloading, deleting
 * and listing images, formatting storage, fetching thumbnails, opening an input stream, reading
 * battery, storage and connection status, and sending raw string commands.
 */
package com.beltevik.sdk.ext.carmodeflow.camera.storage

import android.graphics.Bitmap

import androidx.annotation.RestrictTo

import com.beltevik.sdk.ext.carmodeviewer.model2.ImageSize

import java.io.InputStream

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface CameraDevice2 {

    /**
     * Outcome type that formatStorage returns.
     */
    enum class StoreResult {
        SUCCESS,
        FAIL_CAMERA_DISCONNECTED,
        FAIL_STORE_FULL,
        FAIL_DEVICE_BUSY
    }

    fun takePicture(listener: CaptureCallback)

    /**
     * Returns the image data directly while also reporting progress to the listener.
     */
    fun downloadFile(fileId: String, listener: ProgressListener): ImageData

    fun deleteFile(deletedFileId: String, listener: CaptureCallback)

    fun formatStorage(listener: CaptureCallback): StoreResult

    fun getImageSize(): ImageSize?

    fun sendCommand(commandId: String?): String?

    fun setImageSize(imageSize: ImageSize?)

    fun getBatteryLevel(): Double

    fun getThumbnail(fileId: String): Bitmap?

    fun listFiles(): ArrayList<ImageInfo>

    fun openStream(): InputStream?

    fun isConnected(): Boolean

    fun getStorageInfo(): StorageInfo

    fun getDeviceName(): String
}
