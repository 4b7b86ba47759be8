/*
 * Holds key/value metadata rows that belong to a Capture. The composite key of parentKey and key
 * allows one value per key for each capture, and deleting the Capture row also deletes its rows.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import proguard.KeepLib
import java.io.Serializable

/**
 * Model for table CaptureMeta on SQLite DB.
 */
@KeepLib
@Entity(
    primaryKeys = ["parentKey", "key"],
    foreignKeys = [ForeignKey(
        entity = Capture::class,
        parentColumns = arrayOf("id"),
        childColumns = arrayOf("parentKey"),
        onDelete = ForeignKey.CASCADE,
        onUpdate = ForeignKey.NO_ACTION
    )]
)
data class CaptureMeta(
    @ColumnInfo
    val parentKey: Long,
    @ColumnInfo
    override val key: String,
    @ColumnInfo
    override val value: String?
) : Meta, Serializable
