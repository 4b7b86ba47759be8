/*
 * Builds LivePreviewViewModel instances through the saved-state factory, giving each one the
 * SavedStateHandle supplied by the framework and the shared CarModeFlowViewModel passed in at
 * construction.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

/**
 * A saved-state aware factory that can construct a LivePreviewViewModel.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class LivePreviewViewModelFactory(
  private val owner: SavedStateRegistryOwner,
  private val viewModel: CarModeFlowViewModel
) :
  AbstractSavedStateViewModelFactory(owner, null) {

  /**
   * Ignores key and modelClass, so it returns a LivePreviewViewModel whatever class is requested.
   */
  override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
    @Suppress("UNCHECKED_CAST")
    return LivePreviewViewModel(handle, viewModel) as T
  }
}
