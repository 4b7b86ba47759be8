/*
 * Builds the permission screen's view binding from an already inflated view, as a function object
 * usable wherever a (View) -> binding is expected.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.view.View
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentPermissionBinding

internal object PermissionBindingFactory : (View) -> FyuTaggingFragmentPermissionBinding {
    override fun invoke(view: View): FyuTaggingFragmentPermissionBinding {
        return FyuTaggingFragmentPermissionBinding.bind(view)
    }
}
