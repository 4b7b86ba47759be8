/*
 * Click listener that dismisses the snackbar it was built with. createWarningStateHandler attaches
 * it for Overheated.
 */
package com.beltevik.sdk.ext.taggingcapture.ui2

import android.view.View
import com.google.android.material.snackbar.Snackbar

internal class DismissClickTwo(private val snackbar: Snackbar) : View.OnClickListener {

    override fun onClick(view: View?) {
        snackbar.dismiss()
    }
}
