/*
 * Room type converters that store a SessionType by its constant name; unknown stored text and a
 * null value both fall back to CAR instead of failing.
 */
package com.beltevik.sdk.ext.sessionshare.converters

import androidx.annotation.RestrictTo
import androidx.room.TypeConverter
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType

@RestrictTo(RestrictTo.Scope.LIBRARY)
class SessionTypeConverter {
    @TypeConverter
    fun parseSessionType(status: String) = try {
        SessionType.valueOf(status)
    } catch (e: Exception) {
        SessionType.CAR
    }

    @TypeConverter
    fun formatSessionType(type: SessionType?) = type?.name ?: SessionType.CAR.name
}
