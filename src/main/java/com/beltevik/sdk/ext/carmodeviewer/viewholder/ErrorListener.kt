/*
 * Callback a holder invokes when the user asks to retry.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY

@RestrictTo(LIBRARY)
internal interface ErrorListener {
  fun onRetry()
}
