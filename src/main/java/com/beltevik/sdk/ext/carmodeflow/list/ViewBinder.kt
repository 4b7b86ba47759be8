package com.beltevik.sdk.ext.carmodeflow.list

import android.view.View
import androidx.annotation.RestrictTo

/**
 * Binds data to a view.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal interface ViewBinder<T> {

    /**
     * Binds the given [view], presumably at [position] with the given [data].
     */
    fun bind(view: View, position: Int, data: T)
}
