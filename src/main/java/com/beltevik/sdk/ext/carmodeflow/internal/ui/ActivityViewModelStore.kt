/*
 * Returns the activity's ViewModelStore on every call, the same as ActivityStoreSupplier, and
 * throws through requireActivity when no activity is attached.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStore(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
