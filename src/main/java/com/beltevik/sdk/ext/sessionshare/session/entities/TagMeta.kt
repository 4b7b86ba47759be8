/*
 * Stores one key with a nullable value for a Tag as a Room row. The tag id and the key together
 * form the primary key, so each key appears once per tag. These rows are removed when their tag is
 * deleted.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import java.io.Serializable
import proguard.KeepLib

@KeepLib
@Entity(
    primaryKeys = ["parentKey", "key"],
    foreignKeys = [(ForeignKey(
        entity = Tag::class,
        parentColumns = arrayOf("id"),
        childColumns = arrayOf("parentKey"),
        onDelete = ForeignKey.CASCADE
    ))],
)
data class TagMeta(
    @ColumnInfo val parentKey: Long = 0,
    @ColumnInfo override val key: String,
    @ColumnInfo override val value: String?
) : Serializable, Meta {
    // Leaves parentKey at 0, so entries built this way with the same key collide on the primary
    // key until they are copied with the owning tag's id.
    constructor(key: String, value: String?) : this(
        parentKey = 0,
        key = key,
        value = value
    )
}
