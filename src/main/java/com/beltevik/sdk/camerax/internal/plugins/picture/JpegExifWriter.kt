/*
 * Re-encodes a JPEG so its pixels are rotated and sized for the capture resolution, then carries
 * the source EXIF over to the new file. The bitmap is decoded, transformed with one matrix,
 * compressed at quality 100 into the target and recycled. The original bytes are then read again
 * only for their EXIF, which is copied, stamped with the timestamp and version, and marked as
 * upright.
 */
package com.beltevik.sdk.camerax.internal.plugins.picture

import android.graphics.Bitmap
import android.graphics.Matrix
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.util.exif.ExifInterface
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

@Instrumented
internal object JpegExifWriter {

    fun writeJpeg(
        target: File,
        byteArray: ByteArray,
        timestamp: Long,
        captureResolution: ImageResolution,
        orientation: Int
    ) {
        val bitmap = BitmapFactoryInstrumentation.decodeByteArray(byteArray, 0, byteArray.size)
        // The scale factors map decoded pixels to the requested size; for example, a 1280-wide
        // decode for a 2560-wide resolution gives scaleX 2.
        val scaleX = captureResolution.size.width.toFloat() / bitmap.width
        val scaleY = captureResolution.size.height.toFloat() / bitmap.height

        val matrix = Matrix().apply {
            setRotate(orientation.toFloat())
            postScale(scaleX, scaleY)
        }
        val rotatedBitmap = Bitmap.createBitmap(
            bitmap, 0, 0,
            bitmap.width, bitmap.height, matrix, /* filter= */ false
        )

        FileOutputStream(target).use {
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }

        // createBitmap can return the source itself when the matrix changes nothing, so recycling
        // both would then recycle it twice.
        if (bitmap != rotatedBitmap) {
            bitmap.recycle()
        }
        rotatedBitmap.recycle()

        ByteArrayInputStream(byteArray).use { inputStream ->
            val sourceExif = ExifInterface(inputStream)
            val updatedExif = ExifInterface(target.absolutePath)

            for ((key, value) in sourceExif.attributes) {
                updatedExif.setAttribute(key, value)
            }

            updatedExif.setDateTime(timestamp)
            // The Software value read here is the one just copied from the source, so the version
            // is appended to it.
            updatedExif.setAttribute(
                "Software",
                "${updatedExif.getAttribute("Software") ?: ""} - ${FyuseSDK.getVersion()}"
            )
            // Orientation 1 means normal, because the rotation is already in the pixels; keeping
            // the source tag would make viewers rotate the image again.
            updatedExif.setOrientation(1)
            updatedExif.saveAttributes()
        }
    }
}
