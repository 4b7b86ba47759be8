/*
 * Exposes the generated tag-type selection binding's bind call as a plain (View) -> binding
 * function, so it can be passed wherever such a function is expected.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.view.View
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentTagTypeSelectionBinding

internal object TagTypeBinder :
    (View) -> FyuTaggingFragmentTagTypeSelectionBinding {
    override fun invoke(view: View): FyuTaggingFragmentTagTypeSelectionBinding =
        FyuTaggingFragmentTagTypeSelectionBinding.bind(view)
}
