package com.beltevik.sdk.ext.sessionshare.cache

import androidx.annotation.VisibleForTesting

/**
 * Cache config - SDK clients might want to adjust the cache size
 * before session instance is used.
 *
 * Maximum number of cached sessions.
 */
var maxEntries = 50

@VisibleForTesting
fun resetForTesting() {
}
