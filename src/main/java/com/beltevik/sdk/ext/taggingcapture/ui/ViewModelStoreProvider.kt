package com.beltevik.sdk.ext.taggingcapture.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Provides a ViewModelStore from the fragment's hosting activity.
 */
internal class ViewModelStoreProvider(
  private val fragment: Fragment
) : () -> ViewModelStore {

  /**
   * Uses the activity's store, so ViewModels are shared across its fragments; throws if the
   * fragment is not attached.
   */
  override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
