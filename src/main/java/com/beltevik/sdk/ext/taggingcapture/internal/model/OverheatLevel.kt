/*
 * Defines five overheat levels as singleton objects, each carrying an upper-case name string,
 * declared from NONE through CRITICAL.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
sealed class OverheatLevel(val name: String) {
    object NoneLevel : OverheatLevel("NONE")
    object LimitLevel : OverheatLevel("LIMIT")
    object WarnLevel : OverheatLevel("WARN")
    object BlockLevel: OverheatLevel("BLOCK")
    object CriticalLevel: OverheatLevel("CRITICAL")
}
