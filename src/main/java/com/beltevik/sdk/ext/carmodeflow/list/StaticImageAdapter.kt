/*
 * Pages through Container entries, each pairing an optional tagged photo with an optional image
 * file, and loads each file into an image with Coil. All binding goes through the payload
 * overload. A bind with payloads only switches the image between fullscreen and 16:9 proportions.
 * A bind with no payloads starts a fresh load and keeps its Disposable, which is disposed when the
 * holder detaches from the window. indexOfPhoto turns a photo into an adapter position offset by
 * loopedCount, and clicks report the holder's current adapter position through itemClickListener.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.viewholder.LoopingPagerAdapter
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.tags.fileKeyValue
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.getThemeColor

import java.io.File

/**
 * A [LoopingPagerAdapter] implementation that shows [TagWithData] photos.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class StaticImageAdapter : LoopingPagerAdapter<StaticImageAdapter.Container, StaticImageAdapter.PagerViewHolder>() {

    /**
     * Both fields default to null. Only file is sent to the image loader, and indexOfPhoto
     * compares only staticPhoto.
     */
    internal data class Container(
        val staticPhoto: TagWithData? = null,
        val file: File? = null
    )

    /**
     * Receives the clicked holder's adapter position as read at click time; while null, clicks are
     * dropped.
     */
    var itemClickListener: ((Int) -> Unit)? = null

    /**
     * Finds the position of the photo, first matching the [fileKeyValue], and then the
     * TagWithData.tag.
     * In case we cannot find the photo, return the first entry.
     */
    fun indexOfPhoto(photo: TagWithData): Int {
        for (index in 0 until entryCount) {
            val container = getEntry(index).data
            if (photo.fileKeyValue != null &&
                        container.staticPhoto?.fileKeyValue == photo.fileKeyValue
            ) {
                return loopedCount + index
            }
        }
        for (index in 0 until entryCount) {
            if (getEntry(index).data.staticPhoto?.tag == photo.tag) {
                return loopedCount + index
            }
        }
        return loopedCount
    }

    override fun onViewDetachedFromWindow(holder: PagerViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Disposes the holder's in-flight request so that the request can no longer write into
        // this view after detach.
        holder.cancelLoading()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerViewHolder {
        return PagerViewHolder(parent).apply {
            imageView.setOnProtectedSingleClickListener {
                // The position is read when the click happens, not captured at creation, because
                // the holder is reused for other positions; NO_POSITION is skipped.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    itemClickListener?.invoke(position)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: PagerViewHolder, position: Int) {
        // Binding is done in the overload that receives payloads.
    }

    override fun onBindViewHolder(
        holder: PagerViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        holder.bind(getEntry(position), payloads)
    }

    internal class PagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        constructor(parent: ViewGroup) : this(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.carmode_include_staticimage_pager_item, parent, false)
        )

        private val container: ConstraintLayout =
            itemView.findViewById(R.id.carMode_staticImagePagerPreview_container)

        val imageView: ImageView = itemView.findViewById(R.id.carMode_staticImagePagerPreview)

        private var disposable: Disposable? = null

        fun bind(entry: AdapterEntry<Container>, payloads: List<Any>) {
            // Any non-empty payload list means a layout-only update. The return below leaves the
            // current image and any running load untouched.
            if (payloads.isNotEmpty()) {
                // The last payload is the display mode of the image.
                when (payloads.last() as? String) {
                    null -> Unit
                    "fullscreen" -> {
                        container.applyConstraintSet {
                            it.setDimensionRatio(
                                R.id.carMode_staticImagePagerPreview, null
                            )
                        }
                    }
                    else -> {
                        container.applyConstraintSet {
                            it.setDimensionRatio(R.id.carMode_staticImagePagerPreview, "16:9")
                        }
                    }
                }
                return
            }
            // Hidden until the image is loaded, then faded in.
            imageView.alpha = 0f
            // The requested size is the screen width in pixels. A null file is still enqueued, and
            // the Disposable from any earlier load on this holder is replaced.
            disposable = Coil.imageLoader(imageView.context).enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(entry.data.file)
                    .size(imageView.context.resources.displayMetrics.widthPixels)
                    .placeholder(ColorDrawable(itemView.context.getThemeColor(R.attr.colorPrimary)))
                    .target(object : Target {
                        override fun onError(error: Drawable?) {
                            imageView.setImageDrawable(error)
                        }

                        override fun onStart(placeholder: Drawable?) {
                            imageView.setImageDrawable(placeholder)
                        }

                        override fun onSuccess(result: Drawable) {
                            imageView.setImageDrawable(result)
                            // The card look is reapplied after every successful load, and
                            // animateVisible then raises the alpha that was set to 0 above.
                            imageView.applyCardLook()
                            imageView.animateVisible()
                        }
                    })
                    .build()
            )
        }

        fun cancelLoading() {
            disposable?.dispose()
            // Clearing the reference turns a second call into a no-op.
            disposable = null
        }
    }
}
