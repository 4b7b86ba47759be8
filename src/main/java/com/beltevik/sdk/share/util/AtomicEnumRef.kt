/*
 * Wraps an enum value in an AtomicReference, so threads can read, set or compare-and-swap it.
 */
package com.beltevik.sdk.share.util

import java.util.concurrent.atomic.AtomicReference

internal class AtomicEnumRef<T : Enum<T>>(initialValue: T) {

    private val value: AtomicReference<T> = AtomicReference<T>(initialValue)

    fun getValue(): T {
        return value.get()
    }


    fun isValue(value: T): Boolean {
        // Identity comparison suffices because each enum constant is a single instance.
        return this.value.get() === value
    }


    fun updateIfExpected(expect: T, update: T): Boolean {
        return value.compareAndSet(expect, update)
    }


    fun setValue(newValue: T) {
        value.set(newValue)
    }
}
