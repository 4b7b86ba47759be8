package com.beltevik.sdk.camerax.internal.utils

import androidx.annotation.RestrictTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A nullable property that calls [onSet] with each new non-null value that differs from the last.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ObservableProperty<T : Any>(private val onSet: (T) -> Unit) : ReadWriteProperty<Any?, T?> {
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        val changed = value != this.value
        this.value = value
        if (value != null && changed) onSet(value)
    }
}

/**
 * A flag that calls [onTrue] each time it turns from false to true.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class FlagProperty(private val onTrue: () -> Unit) : ReadWriteProperty<Any?, Boolean> {
    private var value = false

    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        val turnedOn = value && !this.value
        this.value = value
        if (turnedOn) onTrue()
    }
}
