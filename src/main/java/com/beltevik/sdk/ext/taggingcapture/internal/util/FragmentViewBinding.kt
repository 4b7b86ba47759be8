/*
 * Gives a Fragment a FragmentViewBindingDelegate built from the Fragment itself and a factory that
 * turns a View into the binding.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

public fun <T : ViewBinding> Fragment.viewBinding(
    viewBindingFactory: (View) -> T
): FragmentViewBindingDelegate<T> =
    FragmentViewBindingDelegate(this, viewBindingFactory)
