/*
 * Creates GuideViewModel instances for a SavedStateRegistryOwner. Each one gets the
 * SavedStateHandle supplied by the framework and the Intent captured when the factory was built.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import android.content.Intent
import androidx.annotation.RestrictTo
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GuideViewModelFactory(
    owner: SavedStateRegistryOwner,
    private val arguments: Intent
) : AbstractSavedStateViewModelFactory(owner, null) {

    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // modelClass is ignored: a GuideViewModel is returned under an unchecked cast to T.
        return GuideViewModel(handle, arguments) as T
    }
}
