/*
 * Holds the adapter's entries and maps each position to its entry's id, view type and data.
 * setEntries replaces the whole list and then refreshes every row. Binding hands entry data and
 * payloads to holders that implement ItemBinder. Subclasses only have to create holders.
 */
package com.beltevik.sdk.ext.carmodeviewer.adapter

import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry

/**
 * Adapter superclass that handles setting and retrieving entries.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal abstract class EntryAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected val entries = mutableListOf<AdapterEntry<*>>()

    fun setEntries(entries: List<AdapterEntry<*>>) {
        // The clear and addAll run under the list's lock, so another synchronized block never sees
        // a half-replaced list. The refresh runs outside the lock.
        synchronized(this.entries) {
            this.entries.clear()
            this.entries.addAll(entries)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = entries.size

    override fun getItemId(position: Int) = entries[position].id

    override fun getItemViewType(position: Int) = entries[position].type

    /**
     * RecyclerView calls the three-argument overload, which is overridden below, so this one only
     * fills the abstract member.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is ItemBinder<*>) {
            (holder as ItemBinder<Any>).bind(entries[position].data, payloads)
        }
    }

    abstract override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
}
