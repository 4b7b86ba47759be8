/*
 * Lists the kinds of capture that a Capture row records; the database reads and writes it through
 * CaptureTypeConverter.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.TypeConverters
import com.beltevik.sdk.ext.sessionshare.converters.CaptureTypeConverter
import proguard.KeepLib

/**
 * Enum for types of captures.
 */
@KeepLib
@TypeConverters(CaptureTypeConverter::class)
enum class CaptureType {
    INTERIOR,
    INTERIOR_DAMAGE,
    EXTERIOR,
    EXTERIOR_DAMAGE,
    MISC,
    TURNTABLE,
    PORTRAIT,
    STATIC_PHOTO,
    UNBOUND
}
