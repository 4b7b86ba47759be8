package com.beltevik.sdk.ext.carmodeflow.list

import androidx.annotation.RestrictTo

/**
 * Callback for a view action.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun interface Action {
    /**
     * Call to perform an action.
     */
    fun perform()
}
