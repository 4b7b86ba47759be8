package com.beltevik.sdk.ext.carmodeviewer.model

import androidx.annotation.RestrictTo
import java.util.concurrent.atomic.AtomicInteger

/**
 * Adapter entry that stores the entry ID, type and data in one object.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class AdapterEntry<T: Any>(var type: Int) {

    /**
     * Must be set with withData before it is read, or access throws.
     */
    lateinit var data: T
    /**
     * Ids come from one shared counter starting at 1, so each instance gets a distinct id until
     * the Int wraps.
     */
    var id: Long = nextId.incrementAndGet().toLong()

    fun withData(data: T): AdapterEntry<T> {
        this.data = data
        return this
    }

    companion object {
        private val nextId = AtomicInteger()
    }
}
