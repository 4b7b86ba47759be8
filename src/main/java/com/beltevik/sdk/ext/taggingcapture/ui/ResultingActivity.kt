/*
 * Declares one callback with Android's activity-result parameters: request code, result code and
 * the optional data Intent.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.content.Intent
import proguard.KeepLib

@KeepLib
interface ResultingActivity {
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
