/*
 * Wraps the generated text-input dialog binding's bind call in a (View) -> binding function, so it
 * can be handed to code that expects one.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.view.View
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingTextInputDialogBinding

internal object TextInputBinder :
    (View) -> FyuTaggingTextInputDialogBinding {
    override fun invoke(view: View): FyuTaggingTextInputDialogBinding =
        FyuTaggingTextInputDialogBinding.bind(view)
}
