package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import proguard.KeepLib
import java.io.Serializable

/**
 * Model for table capture on SQLite DB.
 */
@Entity
@KeepLib
data class Capture (
    @PrimaryKey(autoGenerate = true)
    val id : Long = 0,
    @ColumnInfo
    val type: CaptureType?,
    @ColumnInfo
    val file : String? = null,
    @ColumnInfo
    val url : String? = null,
    @ColumnInfo
    val name : String? = null,
    @ColumnInfo
    val description : String? = null,
    @ColumnInfo
    val category: String? = null,
    @ColumnInfo
    val created : Long = System.currentTimeMillis(),
    @ColumnInfo
    val updated : Long = System.currentTimeMillis(),
    @ColumnInfo
    val deleted : Boolean = false
): Serializable
