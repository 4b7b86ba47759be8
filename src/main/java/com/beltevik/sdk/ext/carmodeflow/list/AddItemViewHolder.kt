/*
 * Renders an "add" row with a card image and a button, both chosen from an integer type that
 * arrives as the bound entry value. EntryListAdapter calls bind, which casts the value to Int and
 * hands it to the open bindType, so subclasses can change the look per type. The companion holds
 * the type numbers that SpacingDecoration also matches on.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.utils.getSupportDrawable
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.getThemeFloatFromAttr

/**
 * The bound value must be an Int; any other value makes the cast in bind throw ClassCastException.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
open class AddItemViewHolder(itemView: View) : CoroutineViewHolder(itemView), PayloadBinder<Any>, Action {
    val label: TextView = itemView.findViewById(R.id.cm_label)
    private val image: ImageView = itemView.findViewById(R.id.cm_image)
    private val button: Button = itemView.findViewById(R.id.cm_button)

    init {
        image.applyCardLook()
    }

    override fun bind(data: Any, payloads: List<Any>) {
        bindType(data as Int, payloads)
    }

    open fun bindType(type: Int, payloads: List<Any>) {
        // Types 4, 2, 9 and 5 get their own button strings. Every other value, including 1, 3, 6,
        // 7 and 8, falls back to fyu_add_tag.
        button.text = itemView.context.getString(
            when (type) {
                typeTheta -> R.string.fyu_add_theta
                typePhoto -> R.string.fyu_add_photo
                typeExterior -> R.string.fyu_add_exterior
                typeInteriorTags -> R.string.fyu_list_flow_add_interior_tags
                else -> R.string.fyu_add_tag
            }
        )
        // Types 5, 9 and 8 get the layered "disabled" image, and every other type gets a flat
        // colorPrimary fill. Type 8 therefore pairs the default tag text with the disabled look.
        if (type == typeInteriorTags || type == typeExterior || type == typeEight) {
            val drawable = itemView.context.getSupportDrawable(R.drawable.fyu_disabled_primary
            ) as LayerDrawable
            // mutate() lets the alpha change below affect only this drawable and not others
            // sharing the same constant state.
            val overlay = drawable.findDrawableByLayerId(R.id.colorPrimaryOverlay).mutate()
            // The theme's disabled emphasis is a 0–1 float scaled to 0–255 and truncated, so 0.38
            // gives 96.
            overlay.alpha = (255 * itemView.context.getThemeFloatFromAttr(R.attr.alphaEmphasisDisabled)).toInt()
            drawable.setDrawableByLayerId(R.id.colorPrimaryOverlay, overlay)
            image.setImageDrawable(drawable)
        } else {
            image.setImageDrawable(ColorDrawable(image.context.getThemeColor(R.attr.colorPrimary)))
        }
    }

    companion object {
        /**
         * addItemType and typeExterior are both 9, so they select the same view type and the same
         * branches everywhere.
         */
        const val addItemType = 9
        const val typeOne = 1
        const val typePhoto = 2
        const val typeThree = 3
        const val typeTheta = 4
        const val typeInteriorTags = 5
        const val typeSix = 6
        const val typeSeven = 7
        const val typeEight = 8
        const val typeExterior = 9
        fun create(parent: ViewGroup): AddItemViewHolder {
            return AddItemViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.carmode_list_item_add, parent, false)
            )
        }

        fun createModel(): IdentifiedValue<Int> {
            // The model carries type 9, which takes the exterior text and the disabled image in
            // bindType.
            return IdentifiedValue(typeExterior)
        }
    }
}
