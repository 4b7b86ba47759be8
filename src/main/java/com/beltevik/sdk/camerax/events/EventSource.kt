package com.beltevik.sdk.camerax.events

/**
 * Sets the event [source] and returns [this].
 */
fun <T : Event> T.withSource(source: Class<*>): T = this.also { it.source = source }
