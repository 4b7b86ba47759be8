/*
 * Creates CarModeFlowViewModel instances through the saved-state factory path. Each one gets the
 * framework's SavedStateHandle and the factory's Intent, and null default arguments are passed to
 * the base factory.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import android.content.Intent
import androidx.annotation.RestrictTo
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class SessionViewModelFactory(
    owner: SavedStateRegistryOwner,
    private val arguments: Intent
) : AbstractSavedStateViewModelFactory(owner, null) {

    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // Whatever modelClass is requested, a CarModeFlowViewModel is returned under an unchecked
        // cast.
        @Suppress("UNCHECKED_CAST")
        return CarModeFlowViewModel(handle, arguments) as T
    }
}
