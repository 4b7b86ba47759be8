/*
 * Receives a running count through one method, so a lambda can implement it.
 */
package com.beltevik.sdk.viewer.internal.analytics

fun interface CountListener {
    fun onCount(count: Int)
}
