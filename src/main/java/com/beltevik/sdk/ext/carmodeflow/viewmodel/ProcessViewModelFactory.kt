/*
 * Supplies a saved-state factory that builds each `ProcessViewModel` with its `SavedStateHandle`
 * and the shared `CarModeFlowViewModel` passed in at construction.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

/****************************************************************************
 * Process view model factory
 ****************************************************************************/
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ProcessViewModelFactory(owner : SavedStateRegistryOwner, private val flow : CarModeFlowViewModel) : AbstractSavedStateViewModelFactory(owner, null) {
    /**
     * Every requested class gets a `ProcessViewModel`, through an unchecked cast to `T`.
     */
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        return ProcessViewModel(handle, flow) as T
    }
}
