/*
 * Pairs a nullable value with an integer type and a long id taken from a process-wide atomic
 * counter. Each new instance gets the next number, starting at 1, unless setId later overrides it.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo

import java.util.concurrent.atomic.AtomicInteger

@RestrictTo(RestrictTo.Scope.LIBRARY)
class IdentifiedValue<T>(private var type: Int) {
    private var id: Long = ID_COUNTER.incrementAndGet().toLong()
    var value: T? = null

    fun getType(): Int {
        return type
    }

    fun setType(type: Int) {
        this.type = type
    }

    fun getId(): Long {
        return id
    }

    fun setId(id: Long) {
        this.id = id
    }

    /**
     * Returns the same instance, so creation and assignment can be chained.
     */
    fun withValue(data: T): IdentifiedValue<T> {
        value = data
        return this
    }

    companion object {
        private val ID_COUNTER = AtomicInteger(0)
    }
}
