/*
 * Reuses the add-item layout and binding but sets the image's aspect ratio once, at construction.
 * Rows built with the portrait flag get 24:9, and all others get 32:9. SpacingDecoration pads type
 * 10 rows with outer spacing on both sides.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue

@RestrictTo(RestrictTo.Scope.LIBRARY)
class RatioAddItemViewHolder private constructor(itemView: View, isPortrait: Boolean) : AddItemViewHolder(itemView), Action {
    companion object {
        const val typeRatio = 10
        fun create(parent: ViewGroup, portrait: Boolean): RatioAddItemViewHolder {
            return RatioAddItemViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.carmode_list_item_add, parent, false), portrait
            )
        }

        fun createModel(): IdentifiedValue<Int> {
            return IdentifiedValue(typeRatio)
        }
    }

    init {
        // The root of carmode_list_item_add must be a ConstraintLayout, or this cast throws.
        val root = itemView as ConstraintLayout
        val set = ConstraintSet()
        set.clone(root)
        // The ratio is fixed per holder, so a holder keeps the orientation it was created for
        // until it is discarded.
        set.setDimensionRatio(R.id.cm_image, if (isPortrait) "24:9" else "32:9")
        set.applyTo(root)
    }
}
