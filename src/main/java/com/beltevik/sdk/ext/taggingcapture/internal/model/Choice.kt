/*
 * Common contract for selectable items: a string key plus a display string resource id, and
 * Serializable.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.model

import androidx.annotation.RestrictTo
import proguard.KeepName
import java.io.Serializable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
interface Choice : Serializable {
    val key: String
    var nameRes: Int
}
