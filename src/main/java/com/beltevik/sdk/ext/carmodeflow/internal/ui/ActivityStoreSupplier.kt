/*
 * Looks up the ViewModelStore of the fragment's activity on each call; requireActivity throws if
 * no activity is attached.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityStoreSupplier(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
