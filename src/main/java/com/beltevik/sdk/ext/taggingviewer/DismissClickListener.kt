package com.beltevik.sdk.ext.taggingviewer

import android.content.DialogInterface

/**
 * Listener that will dismiss a dialog when called
 */
internal object DismissClickListener : DialogInterface.OnClickListener {
  /**
   * Stateless, so one shared instance serves every dialog; `which` is ignored.
   */
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
