/*
 * Contract for view holders that show adapter data and payloads.
 */
package com.beltevik.sdk.ext.carmodeviewer.binding

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface ItemBinder<in T> {

    fun bind(data: T, payloads: List<Any>)
}
