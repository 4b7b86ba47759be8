package com.beltevik.sdk.ext.utils

import androidx.annotation.RestrictTo

/**
 * Converting a list of pairs into an [IndexedHashMap].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
inline fun <K, V> List<Pair<K, V>>.toIndexedHashMap(): IndexedHashMap<K, V> =
    IndexedHashMap<K, V>(this.size).apply { this@toIndexedHashMap.forEach { put(it.first, it.second) } }

/**
 * A map that keeps its keys in insertion order and gives index access.
 */
class IndexedHashMap<K, V>(capacity: Int) : LinkedHashMap<K, V>(capacity) {
    fun keyAt(index: Int): K = keys.elementAt(index)

    fun valueAt(index: Int): V = values.elementAt(index)
}
