/*
 * Room type converters that store a CaptureType as its constant name and read it back; stored text
 * naming no constant throws instead of falling back.
 */
package com.beltevik.sdk.ext.sessionshare.converters

import androidx.annotation.RestrictTo
import androidx.room.TypeConverter
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CaptureTypeConverter {
    @TypeConverter
    fun parseCaptureType(status: String) = try {
        CaptureType.valueOf(status)
    } catch (e: Exception) {
        throw IllegalArgumentException("Could not recognize captureType")
    }

    @TypeConverter
    fun formatCaptureType(type: CaptureType) = type.name
}
