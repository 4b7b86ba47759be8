package com.beltevik.sdk.ext.utils

import androidx.annotation.RestrictTo

/**
 * Converting a list of pairs into an [IndexedHashMap].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
inline fun <K, V> List<Pair<K, V>>.toIndexedHashMap(): IndexedHashMap<K, V> =
    IndexedHashMap<K, V>(this.size).apply { this@toIndexedHashMap.forEach { put(it.first, it.second) } }

/**
 * A map that keeps its keys in order and gives index access.
 */
typealias IndexedHashMap<K, V> = androidx.collection.ArrayMap<K, V>
