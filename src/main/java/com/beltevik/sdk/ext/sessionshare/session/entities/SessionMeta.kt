/*
 * Holds key/value metadata rows for the session. The primary key is key alone, so each key appears
 * once across all rows whatever their parentKey.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import proguard.KeepLib
import java.io.Serializable

/**
 * Model for table SessionMeta on SQLite DB.
 */
@Entity(primaryKeys = ["key"]
)
@KeepLib
data class SessionMeta(
    @ColumnInfo
    val parentKey: String = "session",
    @ColumnInfo
    override val key: String,
    @ColumnInfo
    override val value: String?
) : Meta, Serializable
