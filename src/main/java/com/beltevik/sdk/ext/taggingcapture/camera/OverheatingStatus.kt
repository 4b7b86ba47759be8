/*
 * Defines the three overheating statuses a camera can report, as singleton objects.
 */
package com.beltevik.sdk.ext.taggingcapture.camera

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
sealed class OverheatingStatus {

    object Ready : OverheatingStatus()
    object Cooling : OverheatingStatus()
    object Overheated : OverheatingStatus()
}
