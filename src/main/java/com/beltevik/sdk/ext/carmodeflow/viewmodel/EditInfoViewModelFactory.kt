/*
 * Creates EditInfoViewModel through the saved-state factory, so each instance receives a
 * SavedStateHandle from the owner's registry. It also passes along the session view model and edit
 * mode given to this factory.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.beltevik.sdk.ext.carmodeflow.internal.ui.EditInfoFragment

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class EditInfoViewModelFactory(
    private val owner: SavedStateRegistryOwner,
    private val sessionViewModel: CarModeFlowViewModel,
    private val mode: EditInfoFragment.EditMode
)
    : AbstractSavedStateViewModelFactory(owner,  null) {

    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T {
        // The key and modelClass are not consulted; every request gets an EditInfoViewModel.
        return EditInfoViewModel(handle, this.sessionViewModel, this.mode) as T
    }
}
