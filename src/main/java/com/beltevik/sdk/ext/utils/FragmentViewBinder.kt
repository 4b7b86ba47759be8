/*
 * Property delegates that find a fragment's view by id through requireView, so the property must
 * only be read while the fragment has a view, or requireView throws. The second overload also
 * passes the found view to apply.
 */
package com.beltevik.sdk.ext.utils

import android.view.View

import androidx.annotation.IdRes
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.fragment.app.Fragment

import kotlin.properties.ReadOnlyProperty

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun <ViewT : View> Fragment.lazyFind(@IdRes idRes: Int): ReadOnlyProperty<Fragment, ViewT> =
    FragmentBinder(this) { requireView().findViewById<ViewT>(idRes) }

/**
 * apply receives the view each time this lookup lambda runs.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun <ViewT : View> Fragment.lazyFind(@IdRes idRes: Int, apply: (ViewT) -> Unit): ReadOnlyProperty<Fragment, ViewT> =
    FragmentBinder(this) { requireView().findViewById<ViewT>(idRes).also(apply) }
