/*
 * Shows the root layout and has no behaviour of its own except calling applyLightEdgeSystemUi on
 * the activity each time it resumes, as the edit screen also does.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import proguard.KeepName

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class EmptyFragment : Fragment(R.layout.carmode_fragment_root) {

    override fun onResume() {
        super.onResume()
        requireActivity().applyLightEdgeSystemUi()
    }
}
