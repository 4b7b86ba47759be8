/*
 * Contract through which EntryListAdapter hands a holder its entry value and payloads.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface PayloadBinder<T> {
    fun bind(data: T, payloads: List<Any>)
}
