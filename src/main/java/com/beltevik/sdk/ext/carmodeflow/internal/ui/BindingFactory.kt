/*
 * Wraps an already inflated view in CarmodeFragmentPreviewBinding; bind throws if the view lacks a
 * child id that the layout requires.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.view.View
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentPreviewBinding

internal object BindingFactory : (View) -> CarmodeFragmentPreviewBinding {
    override fun invoke(view: View): CarmodeFragmentPreviewBinding {
        return CarmodeFragmentPreviewBinding.bind(view)
    }
}
