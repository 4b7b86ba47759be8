/*
 * Moves the given NavHostFragment's controller along the toRoot action generated for
 * EmptyFragment, through navigateSafely rather than a direct navigate call.
 */
package com.beltevik.sdk.ext.carmodeflow

import androidx.navigation.fragment.NavHostFragment
import com.beltevik.sdk.ext.carmodeflow.internal.ui.EmptyFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely

internal object CarSessionNavGraphSetup {
    fun navigate(navHostFragment: NavHostFragment) {
        navHostFragment.navController.navigateSafely(EmptyFragmentDirections.toRoot())
    }
}
