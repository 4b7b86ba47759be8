/*
 * Adapts a lambda to a LiveData Observer and calls it with each value as its receiver.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import androidx.lifecycle.Observer

private class FunctionObserver(private val callback: Any?.() -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = callback(value)
}
