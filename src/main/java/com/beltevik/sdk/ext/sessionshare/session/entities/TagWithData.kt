/*
 * Groups a Tag with its tracker points and its metadata entries. Room loads both lists by matching
 * each child row's parentKey to the tag's id.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Relation
import java.io.Serializable
import proguard.KeepLib
import proguard.KeepName

/**
 * The modified flag starts false on every instance, including each one that Room builds from a
 * query.
 */
@KeepLib
@KeepName
data class TagWithData(
    @Embedded val tag: Tag,
    @Relation(
        parentColumn = "id",
        entityColumn = "parentKey"
    )
    val tagTrackers: List<TagTracker> = emptyList(),
    @Relation(
        parentColumn = "id",
        entityColumn = "parentKey"
    )
    val metaData: List<TagMeta> = emptyList()
) : Serializable {
    // Not stored by Room.
    @Ignore
    var modified = false
}
