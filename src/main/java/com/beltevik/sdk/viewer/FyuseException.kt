/*
 * Carries a message plus an optional list of underlying exceptions; construction empties the stack
 * trace, and toString shows the first cause's text, falling back to the usual text when the list
 * is null or empty.
 */
package com.beltevik.sdk.viewer

import proguard.KeepLib
import proguard.KeepName

@KeepName
class FyuseException : Exception {

    @get:KeepLib
    val causes: List<Exception>?

    constructor(detailMessage: String?, causes: List<Exception>?) : super(detailMessage) {
        stackTrace = EMPTY_STACK_TRACE
        this.causes = causes
    }

    /**
     * Stores an empty list rather than null, so causes is non-null here.
     */
    constructor(message: String?) : this(message, emptyList<Exception>())

    constructor(detailMessage: String?, cause: Exception) : this(detailMessage, listOf(cause))

    override fun toString(): String {
        val causes = causes
        if (causes != null) {
            val cause = causes.firstOrNull()
            if (cause != null) {
                return cause.toString()
            }
        }
        return super.toString()
    }

    companion object {
        private val EMPTY_STACK_TRACE = arrayOfNulls<StackTraceElement>(0)
    }
}
