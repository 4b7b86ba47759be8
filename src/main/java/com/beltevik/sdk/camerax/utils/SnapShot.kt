package com.beltevik.sdk.camerax.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.ext.FyuseCameraFrame
import java.io.File
import java.io.FileOutputStream
import proguard.KeepPublic

@KeepPublic
class SnapShot() {

    var imageData: Bitmap? = null
    var width: Int = 0
    var height: Int = 0
    var orientation: Int = 0

    /**
     * Creates a snapshot from a bitmap.
     *
     * @param bitmap The frame's image.
     * @param devRotation The device rotation used to derive the orientation.
     */
    internal constructor(bitmap: Bitmap, devRotation: Int) : this() {
        imageData = bitmap
        width = bitmap.width
        height = bitmap.height
        // Turns quarter-turn rotation into degrees offset by -90: rotation 1 gives 0, 0 gives -90,
        // 3 gives 180.
        orientation = (devRotation * 90) - 90
    }

    /**
     * Creates a snapshot from a camera frame.
     *
     * @param fyuseCameraFrame The frame providing the image, its size and orientation.
     */
    constructor(fyuseCameraFrame: FyuseCameraFrame) : this() {
        imageData = fyuseCameraFrame.asBitmap()
        width = fyuseCameraFrame.getImageWidth()
        height = fyuseCameraFrame.getImageHeight()

        // Same quarter-turn to degrees mapping as the bitmap constructor.
        orientation = (fyuseCameraFrame.getOrientation() * 90) - 90
    }

    fun toBitmap(): Bitmap? {
        return imageData
    }

    /**
     * This method will write the snapshot data to an external jpeg file
     *
     * @param file
     * @return true if success
     */
    fun toJpegFile(file: File): Boolean {
        var image: Bitmap? = null
        return try {
            FileOutputStream(file).use { out ->
                image = toBitmap()
                image?.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            true
        } catch (e: Exception) {
            false
        } finally {
            // Recycles the stored bitmap, so after this call, even a failed one, imageData can no
            // longer be drawn.
            image?.recycle()
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun toRotatedBitmap(keepLandscapeLeft: Boolean = false): Bitmap {
        val bitmap = toBitmap() ?: throw IllegalStateException("Cannot use this for a null bitmap")
        // Returns the stored bitmap itself, not a copy.
        if (orientation == 0) {
            return bitmap
        }

        val matrix = Matrix()
        // Negated, so orientation 90 rotates by -90 degrees, counter-clockwise.
        val rotation = -1 * orientation
        matrix.postRotate(rotation.toFloat())

        var rotated = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.width, bitmap.height,
                matrix, true).also {
            // The source is recycled once the rotated copy exists, so imageData is unusable
            // afterwards.
            bitmap.recycle()
        }

        // A portrait result such as 1080x1920 comes back as 1920x1080.
        if (keepLandscapeLeft && rotated.width < rotated.height) {
            // Rotate counter clock wise 1 more time to turn the portrait photo in landscape left
            val matrix1 = Matrix()
            matrix1.postRotate(-90f)

            rotated = Bitmap.createBitmap(rotated, 0, 0,
                    rotated.width, rotated.height,
                    matrix1, true)
        }

        return rotated
    }

    fun toRotatedJpegFile(file: File?): Boolean {
        var rotated: Bitmap? = null
        return try {
            FileOutputStream(file).use { out ->
                rotated = toRotatedBitmap()
                rotated?.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            true
        } catch (e: Exception) {
            false
        } finally {
            // When orientation is 0 this recycles the stored bitmap itself.
            rotated?.recycle()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("SnapShot{")

        imageData?.let { image ->
            sb.append("imageData.length = " + image.byteCount)
        }
        sb.append(", width=$width")
        sb.append(", height=$height")

        sb.append('}')
        return sb.toString()
    }
}
