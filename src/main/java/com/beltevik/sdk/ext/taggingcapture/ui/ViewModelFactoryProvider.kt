package com.beltevik.sdk.ext.taggingcapture.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Provides a ViewModelProvider.Factory from the fragment's hosting activity.
 */
internal class ViewModelFactoryProvider(
  private val fragment: Fragment
) : () -> ViewModelProvider.Factory {

  /**
   * Uses the activity's default factory; throws if the fragment is not attached, like
   * requireActivity.
   */
  override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
