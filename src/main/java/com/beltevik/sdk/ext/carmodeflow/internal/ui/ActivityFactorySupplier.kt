/*
 * Returns the default ViewModelProvider.Factory of the fragment's activity, looked up on each
 * call, so calling it before the fragment is attached throws.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityFactorySupplier(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
