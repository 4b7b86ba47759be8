package com.beltevik.sdk.ext.sessionshare.session.entities

import proguard.KeepLib
import java.io.Serializable

/**
 * Interface used for Meta data on [SessionMeta], [CaptureMeta]
 */
@KeepLib
interface Meta : Serializable {
    /**
     * Shared by SessionMeta and CaptureMeta so metadata from either table is handled alike.
     */
    val key : String
    val value : String?
}
