package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.activity.OnBackPressedCallback

// Swallows back presses while processing is running.
class BackPressHandler internal constructor(
    enabled: Boolean
) : OnBackPressedCallback(enabled) {
    /**
     * An empty body still consumes the press, so default back navigation never runs.
     */
    override fun handleOnBackPressed() {
    }
}
