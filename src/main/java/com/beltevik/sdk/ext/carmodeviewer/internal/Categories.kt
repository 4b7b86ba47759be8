/*
 * Holds the fixed, ordered list of five category key strings used internally.
 */
package com.beltevik.sdk.ext.carmodeviewer.internal

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object Categories {
  val categories = listOf("exterior", "interior", "misc", "features", "damages")
}
