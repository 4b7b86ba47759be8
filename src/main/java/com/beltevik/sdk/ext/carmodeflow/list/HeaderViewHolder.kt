/*
 * Shows a section header with a title, an optional subtitle and an optional guide icon. When the
 * bound HeaderItem has a guide, the whole row opens it through CarSessionGuideActivity.startGuide
 * and the icon is shown. Otherwise the icon is hidden and the click listener is removed, so a
 * reused holder keeps nothing from its previous row.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.CarSessionGuideActivity
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.visible

@RestrictTo(RestrictTo.Scope.LIBRARY)
class HeaderViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView), PayloadBinder<HeaderViewHolder.HeaderItem> {

    private val titleView: TextView = itemView.findViewById(R.id.cm_header)
    private val subtitleView: TextView = itemView.findViewById(R.id.cm_header_subLine)
    private val guideIcon: ImageView = itemView.findViewById(R.id.cm_guide)

    companion object {
        // This is the same number as AddItemViewHolder.typePhoto.
        const val headerType: Int = 2
        fun create(parent: ViewGroup): HeaderViewHolder {
            return HeaderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.carmode_list_item_header, parent, false)
            )
        }

        fun createModel(): IdentifiedValue<HeaderItem> {
            return IdentifiedValue(headerType)
        }
    }

    class HeaderItem(val header: String, val subHeader: String? = null, val guide: GuideConfig? = null)

    override fun bind(data: HeaderItem, payloads: List<Any>) {
        titleView.text = data.header
        /**
         * A null subHeader sets null text, which clears any subtitle left over from earlier.
         */
        subtitleView.text = data.subHeader
        if (data.guide != null) {
            itemView.setOnClickListener { CarSessionGuideActivity.startGuide(itemView.context, data.guide, false, false, true) }
            guideIcon.visible()
        } else {
            guideIcon.gone()
            // Clearing the listener matters because holders are reused, and an old guide click
            // would otherwise survive on a row without a guide.
            itemView.setOnClickListener(null)
        }
    }
}
