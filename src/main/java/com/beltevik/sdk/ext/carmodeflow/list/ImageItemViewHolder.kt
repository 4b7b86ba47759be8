/*
 * Inflates and binds a list row that shows one image with a fixed label. It shows the given file,
 * or an add-new drawable when the file is null. The companion's create inflates the row layout.
 * The init block sets the image's 2:1 proportion and card look once per holder, so bind only swaps
 * the picture.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.utils.getThemeColor

import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ImageItemViewHolder private constructor(
    itemView: View
) : CoroutineViewHolder(itemView), PayloadBinder<File?> {

    companion object {
        /**
         * createPool passes this to IdentifiedValue, so every pool built here gets the same value
         * of 5.
         */
        internal const val MAX_SIZE = 5
        /**
         * Factory method for ImageItemViewHolder
         */
        fun create(parent: ViewGroup) = ImageItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.carmode_list_item_image, parent, false)
        )

        fun createPool() = IdentifiedValue<File>(MAX_SIZE)
    }

    private val container: ConstraintLayout = itemView.findViewById(R.id.cm_item_container)
    private val imageView: ImageView = itemView.findViewById(R.id.cm_image)
    private val label: TextView = itemView.findViewById(R.id.cm_label)
    private val imageSize = itemView.context.resources.displayMetrics.widthPixels

    init {
        // Image is twice as wide as it is tall.
        ConstraintSet().also {
            // Cloning first copies the layout's own constraints into the set, so applyTo writes
            // them back with only the ratio changed.
            it.clone(container)
            it.setDimensionRatio(R.id.cm_image, "2:1")
            it.applyTo(container)
        }
        imageView.applyCardLook()
    }

    /**
     * Payloads are ignored, so a partial rebind repeats the full bind. The label text is the same
     * for every item, whether the file is null or not.
     */
    override fun bind(data: File?, payloads: List<Any>) {
        if (data != null) {
            imageView.loadImage(data) {
                placeholder(ColorDrawable(imageView.context.getThemeColor(R.attr.colorPrimary)))
                error(R.drawable.fyu_not_found)
                crossfade(true)
            }
        } else {
            // With a null file there is no placeholder, error drawable or crossfade; the drawable
            // is set directly.
            imageView.apply {
                setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.cm_add_new))
            }
        }
        label.setText(R.string.fyu_theta_interior_header)
    }
}
