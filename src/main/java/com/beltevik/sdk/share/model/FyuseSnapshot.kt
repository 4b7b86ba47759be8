/*
 * Holds a snapshot's url, location and custom JSON and carries them across a Parcel: writeToParcel
 * writes the three strings in a fixed order, and CREATOR rebuilds an instance through the private
 * Parcel constructor, which reads them back in that same order.
 */
package com.beltevik.sdk.share.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo
import kotlin.jvm.JvmField

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
data class FyuseSnapshot(
    var url: String,
    var location: String?,
    var customJson: String?
) : Parcelable {

    /**
     * A null url read from the parcel becomes an empty string, because url is non-null.
     */
    private constructor(`in`: Parcel) : this(
        `in`.readString() ?: "", `in`.readString(), `in`.readString()
    ) {
    }

    fun getSnapshotCustomJson(): String? {
        return customJson
    }

    fun getSnapshotLocation(): String? {
        return location
    }

    fun getSnapshotUrl(): String {
        return url
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        // A null location or custom JSON is written as an empty string, so after a round trip
        // these fields hold "" rather than null.
        dest.writeString(location ?: "")
        dest.writeString(customJson ?: "")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FyuseSnapshot> = object : Parcelable.Creator<FyuseSnapshot> {
            override fun createFromParcel(parcel: Parcel): FyuseSnapshot? {
                return FyuseSnapshot(parcel)
            }

            override fun newArray(size: Int): Array<FyuseSnapshot?> {
                return arrayOfNulls(size)
            }
        }
    }
}
