/*
 * Base RecyclerView adapter over a list of IdentifiedValue entries, where each entry supplies its
 * row's id and view type. Subclasses only create holders. Binding always goes through the payload
 * overload, which passes the entry's value to holders implementing PayloadBinder. Holders
 * implementing Action get perform on both detach and recycle, so perform may run twice for one
 * holder.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue

@RestrictTo(RestrictTo.Scope.LIBRARY)
abstract class EntryListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val entries: MutableList<IdentifiedValue<*>> = mutableListOf()

    /**
     * Linear scan that returns the first position whose type matches, or -1 if none does.
     */
    fun indexOfType(type: Int): Int {
        entries.forEachIndexed { index, data ->
            if (data.getType() == type) {
                return index
            }
        }
        return -1
    }

    fun setEntries(newEntries: List<IdentifiedValue<*>>) {
        // Only the swap is locked; notifyDataSetChanged runs after the lock is released.
        synchronized(this.entries) {
            entries.clear()
            entries.addAll(newEntries)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = entries.size

    override fun getItemId(position: Int): Long {
        return entries[position].getId()
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position].getType()
    }

    abstract override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /**
     * Left empty because all binding happens in the payload overload below, which is the one
     * RecyclerView calls.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Holders that are not PayloadBinders are never bound. The value is passed unchecked, so
        // its runtime type must match what the holder expects.
        if (holder is PayloadBinder<*>)
            (holder as PayloadBinder<Any?>).bind(entries[position].value, payloads)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is Action)
            holder.perform()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is Action)
            holder.perform()
    }
}
