/*
 * Holds a bitmap with optional yaw, pitch and roll angles, loaded from an image file and a JSON
 * metadata file in one directory. load reads the angles first and then decodes the image, throwing
 * IOException if either step fails, and returns null when the path does not exist. Instances can
 * be passed through a Parcel or deep-copied with clone. close recycles the bitmap and clears
 * photo, so the bitmap must not be used after close.
 */
package com.beltevik.sdk.ext.carmodeviewer.model2

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.util.JsonReader
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import com.beltevik.sdk.common.DLog
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class ThetaPhoto constructor (
    photo: Bitmap?,
    val yaw: Double?,
    val pitch: Double?,
    val roll: Double?
) : Closeable, Parcelable, Cloneable {

    /**
     * Only close changes this, and only to null.
     */
    var photo: Bitmap? = photo
        private set

    var verified: Boolean = false

    @Instrumented
    companion object {

        const val TAG = "ThetaPhoto"

        private const val IMAGE_FILE_NAME = "THETA.jpg"

        private const val META_FILE_NAME = "THETA.json"

        @JvmField
        val CREATOR: Parcelable.Creator<ThetaPhoto> = object : Parcelable.Creator<ThetaPhoto> {

            override fun createFromParcel(source: Parcel): ThetaPhoto {
                return ThetaPhoto(source)
            }

            override fun newArray(size: Int): Array<ThetaPhoto?> {
                return arrayOfNulls(size)
            }
        }

        @WorkerThread
        fun load(file: File): ThetaPhoto? {
            var result: ThetaPhoto? = null
            if (file.exists()) {
                // A file path resolves to its parent directory, so passing either THETA.jpg or its
                // folder finds both files.
                val directory = if (file.isFile) file.parentFile else file
                val imageFile = File(directory, IMAGE_FILE_NAME)
                val metaFile = File(directory, META_FILE_NAME)

                var yaw: Double? = null
                var pitch: Double? = null
                var roll: Double? = null

                try {
                    // Key names are read and ignored, so the object must list yaw, roll, pitch in
                    // that order; any other order assigns the wrong angles.
                    FileInputStream(metaFile).use { `is` ->
                        InputStreamReader(`is`, "UTF-8").use { isr ->
                            val reader = JsonReader(isr)
                            reader.beginObject()
                            reader.nextName()
                            yaw = reader.nextDouble()
                            reader.nextName()
                            roll = reader.nextDouble()
                            reader.nextName()
                            pitch = reader.nextDouble()
                            reader.close()
                        }
                    }
                } catch (ignored: Exception) {
                    DLog.error(TAG, "Could not read in theta meta file")
                    throw IOException("Corrupt theta meta file")
                }

                val photo = BitmapFactoryInstrumentation.decodeFile(imageFile.absolutePath)
                // decodeFile returns null when the image is missing or cannot be decoded.
                if (photo != null) {
                    result = ThetaPhoto(photo, yaw, pitch, roll)
                } else {
                    DLog.error(TAG, "Could not read in theta file")
                    throw IOException("Corrupt theta file")
                }
            }

            return result
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; angles that were null come
     * back as 0.0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Bitmap::class.java.classLoader),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    public override fun clone(): ThetaPhoto {
        // The copy is mutable and separate, so closing the clone leaves the original bitmap
        // usable.
        val copy = photo?.copy(photo!!.config, true)
        return ThetaPhoto(
            copy,
            yaw,
            pitch,
            roll
        )
    }

    override fun close() {
        photo?.recycle()
        // Clearing the reference keeps clone and writeToParcel from touching the recycled bitmap.
        photo = null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(photo, flags)
        // Null angles are written as 0.0, so a yaw of null arrives as 0.0 after a parcel round
        // trip.
        dest.writeDouble(yaw ?: 0.0)
        dest.writeDouble(pitch ?: 0.0)
        dest.writeDouble(roll ?: 0.0)
    }
}
