package com.beltevik.sdk.camerax.events

import proguard.KeepLib

/**
 * Definition of base events exposed by the Kotlin API.
 */
@KeepLib
interface Event {
    /**
     * Timestamp of creation.
     */
    val timestamp: Long

    /**
     * Class that created the event, if set.
     */
    var source: Class<*>?
}
