package com.beltevik.sdk.ext.carmodeviewer.viewholder

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry

/**
 * Abstract [RecyclerView.Adapter] class for looping view pagers on top of a Base entry model.
 * The actual ViewHolder implementations are all handled in the implementing subclass.
 *
 * @param T - Model to display (wrapped in an [AdapterEntry])
 * @param VH - ViewHolder
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
abstract class LoopingPagerAdapter<T : Any, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

  private val entryList: MutableList<AdapterEntry<T>> = ArrayList()

  /**
   * Returns the initial position of the looping pager.
   * @return int, a position near the middle of the looped range that maps to the first entry
   */
  val loopedCount: Int
    get() = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % entryCount.coerceAtLeast(1)

  /**
   * With no entries this throws, because index 0 is out of range; getItemCount returns 0 then.
   */
  fun getEntry(position: Int): AdapterEntry<T> {
    return entryList[toEntryIndex(position)]
  }

  /**
   * Sets the list of entries and updates the adapter accordingly.
   * @param newEntries [List] of [AdapterEntry]
   */
  var entries: List<AdapterEntry<T>>
    get() = entryList
    set(newEntries) {
      synchronized(entryList) {
        entryList.clear()
        // The list is refilled in place, so currentEntries returns the same list object with the new
        // content.
        entryList.addAll(newEntries)
      }

      // Full refresh, since every looped position remaps when the entry count changes.
      notifyDataSetChanged()
    }

  /**
   * Converts a given position to an entry index
   * @param position - the position to transform.
   */
  fun toEntryIndex(position: Int): Int {
    // coerceAtLeast(1) avoids division by zero when empty. With 4 entries, position 7 maps to
    // index 3, and loopedCount is 1073741820, which maps to index 0.
    return position % entryCount.coerceAtLeast(1)
  }

  protected val currentEntries: List<AdapterEntry<T>>
    get() = entryList

  /**
   * Returns the adapter's entry count
   * @return the amount of entries in current adapter.
   */
  val entryCount: Int
    get() = entryList.size

  override fun getItemCount(): Int {
    // A near-endless count lets the pager scroll both ways from loopedCount; an empty list stays
    // at 0.
    return if (entryCount == 0) 0 else Integer.MAX_VALUE
  }

  /**
   * Ids repeat every entryCount positions.
   */
  override fun getItemId(position: Int): Long {
    return getEntry(position).id
  }

  override fun getItemViewType(position: Int): Int {
    return getEntry(position).type
  }
}
