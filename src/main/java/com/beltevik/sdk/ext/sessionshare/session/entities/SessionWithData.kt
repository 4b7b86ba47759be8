package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Relation
import proguard.KeepLib
import java.io.Serializable

/**
 * Model for storing session info and [SessionMeta]
 */
@Entity
@KeepLib
data class SessionWithData(
    @Embedded
    val sessionInfo: SessionInfo,
    @Relation(
        parentColumn = "id",
        entityColumn = "parentKey"
    )
    val metaData : List<SessionMeta>
) : Serializable
