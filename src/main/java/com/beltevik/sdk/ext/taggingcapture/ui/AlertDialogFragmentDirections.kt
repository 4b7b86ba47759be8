/*
 * Builds the navigation action that opens the alert dialog by passing every argument unchanged to
 * actionToAlertDialogFragment, using the same defaults as AlertDialogFragmentArgs.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections

/**
 * Never instantiated; callers use the companion function.
 */
class AlertDialogFragmentDirections private constructor() {
    companion object {
        fun showAlertDialog(
            key: String,
            title: Int = 0,
            message: Int = 0,
            positive: Int = 0,
            negative: Int = 0,
            cancelable: Boolean = true
        ): NavDirections = ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(key, title, message,
                positive, negative, cancelable)
    }
}
