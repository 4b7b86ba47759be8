/*
 * Defines Room rows that record x and y points for a Tag, with any number of points per tag. Each
 * point gets its own generated id, and points are removed together with their tag.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import java.io.Serializable
import proguard.KeepLib

/**
 * Stores the position of a [Tag] in a reference frame.
 */
@KeepLib
@Entity(
    foreignKeys = [(ForeignKey(
        entity = Tag::class,
        parentColumns = arrayOf("id"),
        childColumns = arrayOf("parentKey"),
        onDelete = ForeignKey.CASCADE
    ))]
)
data class TagTracker(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo val parentKey: Long = 0,
    @ColumnInfo val frame: Float?,
    @ColumnInfo val x: Float,
    @ColumnInfo val y: Float
) : Serializable {
    // Builds an unlinked point with id 0, so Room assigns the key on insert. Its parentKey is also
    // 0, so it needs a copy with the owning tag's id before saving. The frame value may be null.
    constructor(
        frame: Float?,
        x: Float,
        y: Float
    ) : this(
        parentKey = 0,
        frame = frame,
        x = x,
        y = y
    )
}
