package com.beltevik.sdk.ext.carmodeflow.model

import android.os.Parcel
import android.os.Parcelable
import com.beltevik.sdk.ext.sessionshare.model.IAdditionalPhoto
import java.io.File
import proguard.KeepLib

/**
 * A parcelable class for storing simple additional photo data.
 *
 * @property key The file of the photo. Setting it also updates the timestamp.
 * @property name The name of the photo.
 * @property category The category to which this photo belongs.
 */
@KeepLib
class AdditionalPhoto() : Parcelable, IAdditionalPhoto {

    var key: File? = null
        set(value) {
            // Each assignment, including null, moves timestamp to the current time.
            field = value
            timestamp = System.currentTimeMillis()
        }
    override fun key(): File? { return key }

    var timestamp = System.currentTimeMillis()
    var name: String? = null
    override fun name(): String? { return name }
    var category: String? = null
    override fun category(): String? { return category }
    private fun emptyToNull(value: String?): String? { return if(value.isNullOrBlank()) null else value  }

    protected constructor(parcel: Parcel) : this() {
        // Empty or blank strings read back as null, so null and blank values both come back as
        // null. Assigning key through its setter resets timestamp, because timestamp is not
        // parceled.
        key = emptyToNull(parcel.readString())?.let { File(it) }
        name = emptyToNull(parcel.readString())
        category = emptyToNull(parcel.readString())
    }

    constructor(key: File, name: String, category: String) : this() {
        this.key = key
        this.name = name
        this.category = category
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null is written as an empty string so every slot is always present; the three writes
        // must stay in the same order as the reads in the parcel constructor.
        parcel.writeString(key?.absolutePath ?: "")
        parcel.writeString(name ?: "")
        parcel.writeString(category ?: "")
    }

    @KeepLib
    companion object {

        @JvmField val CREATOR = object : Parcelable.Creator<AdditionalPhoto> {
            override fun createFromParcel(parcel: Parcel): AdditionalPhoto { return AdditionalPhoto(parcel) }
            override fun newArray(size: Int): Array<AdditionalPhoto?> { return arrayOfNulls(size) }
        }
    }
}
