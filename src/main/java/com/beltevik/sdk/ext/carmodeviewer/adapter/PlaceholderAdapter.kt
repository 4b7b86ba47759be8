/*
 * Shows a single error page with placeholder data in the looping pager. The click listener is
 * attached again on every bind.
 */
package com.beltevik.sdk.ext.carmodeviewer.adapter

import android.view.ViewGroup
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ErrorListener
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ErrorViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.LoopingPagerAdapter

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class PlaceholderAdapter(private val onClickListener: ErrorListener): LoopingPagerAdapter<Any, ErrorViewHolder>() {

    init {
        // Uses a bare Any as data because the error page shows no entry content.
        entries = listOf(ErrorViewHolder.createEntry().withData(Any()))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ErrorViewHolder.createViewHolder(parent)

    override fun onBindViewHolder(holder: ErrorViewHolder, position: Int) {
        holder.setErrorListener(onClickListener)
    }
}
