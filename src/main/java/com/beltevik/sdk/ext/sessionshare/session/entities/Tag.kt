/*
 * Defines the Room row for a tag, linked to its parent Capture through parentKey, so deleting that
 * Capture also deletes its tags. The file column carries a unique index, so two tags cannot hold
 * the same non-null file value. Tag rows are in turn the parents of TagMeta and TagTracker rows.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable
import proguard.KeepLib

/**
 * Room entity for a tag that belongs to a [Capture].
 */
@KeepLib
@Entity(
    indices = [Index(value = ["file"], unique = true)],
    foreignKeys = [(ForeignKey(
        entity = Capture::class,
        parentColumns = arrayOf("id"),
        childColumns = arrayOf("parentKey"),
        onDelete = ForeignKey.CASCADE
    ))]
)
/**
 * An id of 0 lets Room generate the key on insert. Created and updated both default to the current
 * time in milliseconds, taken when each instance is built.
 */
data class Tag(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo val parentKey: Long = 0,
    @ColumnInfo val name: String? = null,
    @ColumnInfo val description: String? = null,
    @ColumnInfo val category: String? = null,
    @ColumnInfo val type: Int = 1,
    @ColumnInfo val file: String? = null,
    @ColumnInfo val url: String? = null,
    @ColumnInfo val mediaFile: String? = null,
    @ColumnInfo val mediaUrl: String? = null,
    @ColumnInfo val captureSource: String? = null,
    @ColumnInfo val referenceFrame: Float? = 0.0f,
    @ColumnInfo val created: Long = System.currentTimeMillis(),
    @ColumnInfo val updated: Long = System.currentTimeMillis(),
    @ColumnInfo val deleted: Boolean = false
) : Serializable {
    // Builds an unlinked tag with parentKey 0, so a copy carrying the owning Capture's id is
    // needed before it can be saved. The media fields and captureSource stay null, referenceFrame
    // stays 0.0f and updated takes the current time.
    constructor(
        name: String? = null,
        description: String? = null,
        category: String? = null,
        type: Int = 1,
        file: String? = null,
        url: String? = null,
        created: Long = System.currentTimeMillis()
    ) : this(
        parentKey = 0,
        name = name,
        description = description,
        category = category,
        type = type,
        file = file,
        url = url,
        created = created
    )
}
