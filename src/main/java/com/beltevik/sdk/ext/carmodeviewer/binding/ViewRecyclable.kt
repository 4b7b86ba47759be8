/*
 * Lets a view holder release its item view when recycled.
 */
package com.beltevik.sdk.ext.carmodeviewer.binding

import android.view.View
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface ViewRecyclable {

    fun recycle(itemView: View)
}
