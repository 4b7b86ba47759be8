/*
 * Returns the default ViewModelProvider.Factory of the fragment's activity on every call, the same
 * lookup ActivityFactorySupplier does, and throws when the fragment is detached.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactory(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
