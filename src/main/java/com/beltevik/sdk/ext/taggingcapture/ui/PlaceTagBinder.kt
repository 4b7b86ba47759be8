/*
 * Adapts the generated place-tag view binding's bind call into a function from View to binding.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.view.View
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentPlaceTagBinding

internal object PlaceTagBinder : (View) -> FyuTaggingFragmentPlaceTagBinding {
  override fun invoke(view: View): FyuTaggingFragmentPlaceTagBinding = FyuTaggingFragmentPlaceTagBinding.bind(view)
}
