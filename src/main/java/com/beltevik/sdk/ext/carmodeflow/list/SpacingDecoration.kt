/*
 * Adds horizontal padding to grid rows based on each row's view type and the span column it lands
 * in. It only acts under a GridLayoutManager; for any other manager, and for types not listed, the
 * offsets stay as the base call set them. Types 9 and 3 are treated as grid cells, while types 5
 * and 10 are padded as full-width rows.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.graphics.Rect
import android.view.View
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.R

@RestrictTo(RestrictTo.Scope.LIBRARY)
class SpacingDecoration(
    private val outerSpacing: Int,
    private val innerSpacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val layoutManager = parent.layoutManager
        if (parent.layoutManager is GridLayoutManager) {
            val manager = layoutManager as GridLayoutManager
            val spanCount = manager.spanCount
            val childPosition = parent.getChildAdapterPosition(view)
            val spanIndex = manager.spanSizeLookup.getSpanIndex(childPosition, spanCount)
            // Without an adapter the type is 0, which matches no branch, so no spacing is added.
            val viewType = parent.adapter?.getItemViewType(childPosition) ?: 0
            // When the span count equals the configured column count, the last-cell index is
            // spanCount − 2; otherwise it is spanCount − 1. With 4 matching columns, lastIndex is
            // 2, and with 3 non-matching columns it is also 2.
            val lastIndex = spanCount - if (spanCount == parent.resources.getInteger(R.integer.fyu_image_management_columns)) 2 else 1

            when (viewType) {
                AddItemViewHolder.typeExterior, AddItemViewHolder.typeThree -> {
                    // The first column gets outer spacing on the left, the last column gets it on
                    // the right, and middle columns get inner spacing on both sides.
                    when (spanIndex) {
                        0 -> { // first
                            outRect.left = outerSpacing
                            outRect.right = innerSpacing
                        }
                        lastIndex -> { // last
                            outRect.right = outerSpacing
                            outRect.left = innerSpacing
                        }
                        else -> {
                            outRect.right = innerSpacing
                            outRect.left = innerSpacing
                        }
                    }
                }
                AddItemViewHolder.typeInteriorTags, RatioAddItemViewHolder.typeRatio -> {
                    // Full-width rows get outer spacing on both sides.
                    outRect.left = outerSpacing
                    outRect.right = outerSpacing
                }
            }
        }
    }
}
