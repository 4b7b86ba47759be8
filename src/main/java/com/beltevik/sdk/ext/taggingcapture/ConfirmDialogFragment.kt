package com.beltevik.sdk.ext.taggingcapture

import androidx.navigation.NavDirections

/**
 * Opens the alert dialog through the navigation graph; the button answers as a fragment result
 * under [key].
 */
class ConfirmDialogFragment private constructor() {
    companion object {
        fun newInstance(key: String, title: Int, message: Int, positive: Int, negative: Int = 0): NavDirections =
            ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(key, title, message, positive, negative)
    }
}
