/*
 * Binds one capture slot of the car-mode list, which has a thumbnail, a label and a required
 * marker. bind first takes the label, image data and guide from the slot's tagged file, or else
 * from its static tag, or else leaves them empty. It then decides what the image view shows: a
 * fixed placeholder, an image loaded from a thumbnail URL, the saved photo, or a faded guide.
 * newModel and create pair with the adapter through VIEW_TYPE.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import coil.clear
import com.beltevik.sdk.common.util.ViewerUtils
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.CapturePhoto
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.sessionshare.tags.guideDrawable
import com.beltevik.sdk.ext.sessionshare.tags.isNotSkipable
import com.beltevik.sdk.ext.sessionshare.tags.readGuideUrl
import com.beltevik.sdk.ext.sessionshare.tags.readTitle
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.utils.getThemeColor
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ImageViewHolder private constructor(itemView: View) :
  CoroutineViewHolder(itemView), PayloadBinder<CapturePhoto>, Action {

  private val thumbnailView = itemView.findViewById<ImageView>(R.id.cm_image)
  private val labelView = itemView.findViewById<TextView>(R.id.cm_label)
  private val requiredView = itemView.findViewById<ImageView>(R.id.cm_required)

  /**
   * The card look is applied once, when the holder is created, and not on each bind.
   */
  init {
    thumbnailView.applyCardLook()
  }

  override fun bind(data: CapturePhoto, payloads: List<Any>) {
    val slot = data.baseFile
    val staticTag = data.staticPhotoTag
    val taggedFile = data.tagWithData
    val thumbnailData: Any?
    val guide: Any?
    val flipped: Boolean
    val label: String
    if (taggedFile != null) {
      // The thumbnail is the tag's file name resolved inside baseFile, and it is null when the tag
      // has no file name.
      thumbnailData = taggedFile.tag.file?.let { File(slot, it) }
      guide = taggedFile.readGuideUrl
      flipped = false
      label = buildString {

        val desc = taggedFile.tag.description ?: taggedFile.tag.name ?: ""

        requiredView.visibility = View.GONE
        // A non-skippable tag gets a trailing asterisk and a visible required marker, so a
        // description of Wheel becomes "Wheel*".
        if (taggedFile.isNotSkipable()) {
          append(desc)
          append('*')
          requiredView.visibility = View.VISIBLE
        } else {
          requiredView.visibility = View.GONE
          append(desc)
        }

      }
    } else if (staticTag != null) {
      thumbnailData = data.existingPhoto
      flipped = data.isFlipped
      // Guide image: the drawable resource, or the guide URL when no drawable is set
      guide = staticTag.guideDrawable.takeIf { it != -1 } ?: staticTag.readGuideUrl

      // A slot numbered 4 with the title Front and a non-skippable tag becomes "4. Front*".
      // Building the label also sets the visibility of the required marker.
      label = buildString {
        append(data.number)
        append('.')
        append(' ')
        append(staticTag.readTitle)
        if (staticTag.isNotSkipable()) {
          append('*')
          requiredView.visibility = View.VISIBLE
        } else {
          requiredView.visibility = View.GONE
        }
      }
    } else {
      flipped = false
      // With neither source, the label is empty and no image is set, and the step below turns that
      // into a transparent drawable.
      label = ""
      thumbnailData = null
      guide = null
    }
    // These values are reset on every bind because holders are recycled, and a previous guide bind
    // would otherwise leave a faded or mirrored image.
    thumbnailView.setBackgroundColor(thumbnailView.context.getThemeColor(R.attr.colorPrimary))
    // Full alpha and no mirroring by default; the guide branch below sets its own values.
    thumbnailView.imageAlpha = 255
    thumbnailView.scaleX = 1f

    // clear() cancels any pending Coil request, so a late load can't replace the fixed
    // placeholder.
    if (taggedFile?.tag?.type == 2) {
      thumbnailView.clear();
      AppCompatResources.getDrawable(thumbnailView.context, R.drawable.fyu_placeholder_link)
        .also { thumbnailView.setImageDrawable(it) }

    } else if (taggedFile?.tag?.type == 3 && !taggedFile.tag.url.isNullOrBlank()) {
      // This branch sets the label itself and returns early, so it skips the shared label
      // assignment at the end.
      val videoData = ViewerUtils.getThumbnailURL(taggedFile.tag.url)
      with(thumbnailView) {
        loadImage(videoData) {
          placeholder(ColorDrawable(thumbnailView.context.getThemeColor(R.attr.colorPrimary)))
          error(R.drawable.fyu_not_found)
        }
        labelView.text = label
      }
      return
    } else {

      if (thumbnailData == null) {
        // A guide that is null or -1 means there is nothing to show, so the view is cleared to
        // transparent.
        if (guide == -1 || guide == null) {
          thumbnailView.clear()
          ColorDrawable(Color.TRANSPARENT).also {
            thumbnailView.setImageDrawable(it)
          }
        } else {
          // Guide is shown faded, mirrored for flipped slots
          thumbnailView.imageAlpha = (255 * 0.66).toInt()
          thumbnailView.scaleX = if (flipped) -1f else 1f
          thumbnailView.loadImage(guide) {
            placeholder(ColorDrawable(thumbnailView.context.getThemeColor(R.attr.colorPrimary)))
            crossfade(true)
          }
        }
      } else {
        // A saved photo is drawn at full alpha and falls back to a not-found drawable on error,
        // while the guide load has no error drawable.
        with(thumbnailView) {
          imageAlpha = 255
          loadImage(thumbnailData) {
            placeholder(ColorDrawable(thumbnailView.context.getThemeColor(R.attr.colorPrimary)))
            error(R.drawable.fyu_not_found)
            crossfade(true)
          }
        }

      }
    }

    // Every path except the early-returning branch above reaches this line.
    labelView.text = label
  }

  companion object {
    /**
     * The adapter has no explicit case for 3, so these holders are created by its fallback branch.
     */
    const val VIEW_TYPE = 3

    fun create(parent: ViewGroup): ImageViewHolder = LayoutInflater.from(parent.context)
      .inflate(R.layout.carmode_list_item_image, parent, false)
      .let { ImageViewHolder(it) }

    fun newModel(): IdentifiedValue<CapturePhoto> = IdentifiedValue(VIEW_TYPE)

    private const val FLAG_ENABLED = true
  }
}
