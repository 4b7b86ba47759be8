/*
 * Declares a single key() contract for events that expose a string key.
 */
package com.beltevik.sdk.ext.taggingcapture.events

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX

@RestrictTo(LIBRARY_GROUP_PREFIX)
interface KeyedEvent {

    fun key(): String

}
