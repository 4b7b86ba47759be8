/*
 * Looks up an Int by a nullable key, returning default when the key is null or absent.
 */
package com.beltevik.sdk.ext.carmodeviewer.data.network

internal fun Map<String, @JvmSuppressWildcards Int>.getIntOrDefault(key: String?, default: Int) =
    default.let { key?.let { k -> get(k) } ?: it }
