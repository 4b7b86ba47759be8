/*
 * A dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
