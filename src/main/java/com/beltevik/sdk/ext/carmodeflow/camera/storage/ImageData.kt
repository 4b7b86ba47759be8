/*
 * Holds the bytes of a captured image together with its pitch, roll and yaw. Equality and hashing
 * are overridden so that the byte arrays are compared by their content rather than by reference.
 */
package com.beltevik.sdk.ext.carmodeflow.camera.storage

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
data class ImageData (
    var rawData : ByteArray? = null,
    var pitch: Double? = 0.0,
    var roll: Double? = 0.0,
    var yaw: Double? = 0.0) {

    // compares the raw bytes by content; instances without raw data never compare equal
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImageData

        val data = rawData ?: return false
        val otherData = other.rawData ?: return false
        if (!data.contentEquals(otherData)) return false
        if (pitch != other.pitch) return false
        if (roll != other.roll) return false
        return yaw == other.yaw
    }

    override fun hashCode(): Int {
        // A null rawData adds 0 to the hash, and equal instances always have content-equal arrays,
        // so their hashes match.
        var result = rawData?.contentHashCode() ?: 0
        result = 31 * result + (pitch?.hashCode() ?: 0)
        result = 31 * result + (roll?.hashCode() ?: 0)
        result = 31 * result + (yaw?.hashCode() ?: 0)
        return result
    }
}
