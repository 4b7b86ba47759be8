package com.beltevik.sdk.camerax.events

import proguard.KeepLib

/**
 * Definition of a base event which performs and provides Source tracking functionality.
 */
@KeepLib
abstract class BaseEvent : Event {
    /**
     * The class that emitted the event, if set.
     */
    override var source: Class<*>? = null
}
