package com.beltevik.sdk.share.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo
import java.io.File
import java.util.Objects
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class ShareItem : Parcelable {
    /**
     * Return the file that is going to be shared.
     *
     * @return the file
     */
    @JvmField
    var file: File

    /**
     * Get the key of this item.
     *
     * @return the key
     */
    var key: String? = null

    /**
     * Return the title of the fyuse.
     *
     * @return The title
     */
    var title: String? = null

    /**
     * Get the description of the fyuse.
     *
     * @return the description
     */
    var description: String? = null

    /**
     * Get the category of the fyuse.
     *
     * @return the category
     */
    var category: String? = null
    var location: String? = null
    /**
     * No constructor sets tag. It stays "" unless assigned, and it is parceled as it is.
     */
    var tag: String = ""

    /**
     * Get the custom json of the fyuse.
     *
     * @return the custom json
     */
    var customJson: String? = null

    /**
     * The fields are read in exactly the order writeToParcel writes them, so a change to one must
     * be mirrored in the other. requireNonNull throws if the path string is missing.
     */
    private constructor(`in`: Parcel) {
        file = File(Objects.requireNonNull(`in`.readString()))
        key = `in`.readString()
        title = `in`.readString()
        description = `in`.readString()
        category = `in`.readString()
        location = `in`.readString()
        tag = `in`.readString() ?: ""
        customJson = `in`.readString()
    }

    @JvmOverloads
    constructor(
        file: File?,
        key: String,
        title: String,
        description: String,
        category: String,
        location: String?,
        customJson: String? = null
    ) {
        // A null file is replaced rather than kept. Because writeToParcel writes absolutePath, a
        // relative path comes back absolute after parceling.
        this.file = file ?: File("")
        this.key = key
        this.title = title
        this.description = description
        this.category = category
        // Right after construction, location and customJson are never null. They can still be set
        // to null later through their setters.
        this.location = location ?: ""
        this.customJson = customJson ?: ""
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(file.absolutePath)
        dest.writeString(key)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(category)
        // A null location or customJson is written as "", so the parcel round trip turns null into
        // "".
        dest.writeString(location ?: "")
        dest.writeString(tag)
        dest.writeString(customJson ?: "")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShareItem> = object : Parcelable.Creator<ShareItem> {
            override fun createFromParcel(parcel: Parcel): ShareItem? {
                return ShareItem(parcel)
            }

            override fun newArray(size: Int): Array<ShareItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
