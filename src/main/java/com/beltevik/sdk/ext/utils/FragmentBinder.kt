package com.beltevik.sdk.ext.utils

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A value made by [initializer] on first read while the fragment has a view, and dropped when
 * that view is destroyed.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
class FragmentBinder<V>(
    private val fragment: Fragment,
    private val initializer: () -> V
) : ReadOnlyProperty<Fragment, V> {
    private var value: V? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): V {
        value?.let { return it }
        return initializer().also {
            value = it
            fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    value = null
                }
            })
        }
    }
}
