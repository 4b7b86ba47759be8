/*
 * Wraps the generated view binding's bind call as a function value, so code expecting a (View) ->
 * binding function can take this object.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.view.View
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentCaptureAudioTagBinding

/**
 * Function form of the binding's static bind(View).
 */
internal object AudioTagBindingFunction :
  (View) -> FyuTaggingFragmentCaptureAudioTagBinding {
    override fun invoke(p1: View) = FyuTaggingFragmentCaptureAudioTagBinding.bind(p1)
  }
