/*
 * Singleton view over a KeyValueMap registry of share capabilities, read by key or listed through
 * keys.
 */
package com.beltevik.sdk.share

import com.beltevik.sdk.common.ext.Key
import com.beltevik.sdk.common.ext.internal.KeyValueMap
import proguard.KeepPublic

@KeepPublic
object FyuseShareCapabilities {

    private val registry = KeyValueMap()

    @Deprecated(
        message = "Backwards compatiblity, will be removed in a upcoming release"
    )
    @Synchronized
    fun getInstance(): FyuseShareCapabilities = this

    /**
     * Returns the registry value for the key, or null when none is stored.
     */
    fun <T> get(key: Key<T>?): Any? =
        if (registry.get(key) == null) null else registry.get(key)


    val keys: Set<Key<*>>
        get() = registry.keys() as Set<Key<*>>

}
