package com.beltevik.sdk.ext.utils

import androidx.annotation.RestrictTo
import androidx.collection.ArrayMap

/**
 * Returns a pair of the index of [key] and its value, or null if the key is absent or maps to null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <K, V> ArrayMap<K, V>.getWithIndex(key: K): Pair<Int, V>? {
    val index = indexOfKey(key)
    if (index < 0) return null
    // A key that maps to null also yields null.
    return get(key)?.let {
        index to it
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <K, V> List<Pair<K, V>>.toArrayMap(): ArrayMap<K, V> = ArrayMap<K, V>(size).apply {
    this@toArrayMap.forEach { (key, value) ->
        put(key, value)
    }
}
