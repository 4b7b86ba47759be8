/*
 * Names the kinds of session and maps a text key to one of them, ignoring case.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.TypeConverters
import com.beltevik.sdk.ext.sessionshare.converters.SessionTypeConverter
import proguard.KeepLib
import java.util.Locale

/**
 * Enum for types of session
 */
@KeepLib
@TypeConverters(SessionTypeConverter::class)
enum class SessionType {
    CAR,
    EC;


    companion object {

        /**
         * Lowercases the key with Locale.US and compares it with each constant's lowercased name,
         * so "car" or "Car" gives CAR; null or any other text gives null.
         */
        fun fromKey(key: String?): SessionType? {
            val type : SessionType?
            when (key?.lowercase(Locale.US)) {
                CAR.name.lowercase(Locale.US) -> {
                    type = CAR
                }
                EC.name.lowercase(Locale.US) -> {
                    type = EC
                }
                else -> {
                    type = null
                }
            }
            return type
        }
    }
}
