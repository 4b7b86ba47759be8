/*
 * Returns the fragment's arguments Bundle, or throws IllegalStateException naming the fragment
 * when its arguments are null.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.fragment.app.Fragment

internal class FragmentArguments(
    private val fragment: Fragment,
) : () -> Bundle {
    override fun invoke(): Bundle {
        return checkNotNull(fragment.arguments) {
            "Fragment $fragment has null arguments"
        }
    }
}
