package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import proguard.KeepLib
import java.io.Serializable

/**
 * Model for table SessionInfo on SQLite DB.
 */
@Entity
@KeepLib
data class SessionInfo(
    @PrimaryKey
    val id: String = "session",
    @ColumnInfo
    val cid: String? = null,
    @ColumnInfo
    val sessionId: String? = null,
    @ColumnInfo
    val fyuseId: String? = null,
    @ColumnInfo
    val type: SessionType? = null,
    @ColumnInfo
    val created: Long = System.currentTimeMillis(),
    @ColumnInfo
    val updated: Long = System.currentTimeMillis(),
    @ColumnInfo
    val uploaded: Long? = null,
    @ColumnInfo
    val converted: Boolean = false
) : Serializable
