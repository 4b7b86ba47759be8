package com.beltevik.sdk.ext.carmodeviewer.results

import android.os.Bundle
import android.view.View
import com.beltevik.sdk.common.util.ViewerUtils
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * Converts a [Tag2DTracker] to [VdpResult]
 */
fun Tag2DTracker?.toItem(): VdpResult {
    // A null tracker or a null tag gives an empty VdpResult.
    this
        ?.tag()
        ?.let {
            return it.toItemFromModel()
        }
    return VdpResult()
}


fun Tag2?.toItemFromModel(): VdpResult {
    this?.let {
        val result = VdpResult()
        // url takes precedence over path when both are set.
        result.modelName = it.getContent() ?: it.getContentFile()
        // maps the numeric tag type to its type key
        result.fyuseId = when (it.getType()) {
            // Unknown types fall back to "img". loadItem maps these keys back to the same numbers.
            3 -> "fyuse"
            1 -> "img"
            5 -> "audio"
            4 -> "video"
            else -> "img"
        }
        result.vdpId = it.getContent()
        result.thumbnailUrl = it.getContent()
        // The preview image is used when set. Otherwise, type 3 derives a thumbnail URL from the
        // content URL, and other types reuse the content URL or file.
        result.sourceId = it.getContentImage()
            ?: if (it.getType() == 3) {
                ViewerUtils.getThumbnailURL(it.getContent())
            } else {
                it.getContent() ?: it.getContentFile()
            }
        result.damaged = it.damaged
        // A blank customUrl counts as absent.
        result.fyuseUrl = if (!it.customUrl.isNullOrBlank()) {
            it.customUrl
        } else {
            it.defaultUrl
        }
        return result
    }
    return VdpResult()
}

/**
 * Uses the supplied [value] of [textApplier] to apply and show the receiving view. In case the [value] is 0, skip updating the text and hide the view
 */
fun View?.setTextOrHide(value: Int, textApplier: (value: Int) -> Unit) {
    this?.let {
        // Zero hides the view without calling textApplier. Any other value, including a negative
        // one, is applied and shown.
        if (value == 0) {
            it.gone()
        } else {
            textApplier(value)
            it.visible()
        }
    }
}

/**
 * Loads the receiving [TagView] with the data gathered from the [VdpResult]
 */
fun TagView.loadItem(
    vdpResult: VdpResult,
    loadFully: Boolean = false,
    autoPlay: Boolean = false,
    savedInstanceState: Bundle? = null
) {
    // maps the type key to the numeric tag type
    val type = when (vdpResult.fyuseId) {
        "img" -> 1
        "fyuse" -> 3
        "audio" -> 5
        "video" -> 4
        else -> 1
    }

    val tag = Tag2(vdpResult.vdpId, type, "", System.nanoTime())
    tag.setContentImage(vdpResult.sourceId)
    tag.setContent(vdpResult.thumbnailUrl)

    // For type 1, thumbnail and url both become thumbnailUrl. For type 5, url becomes sourceId and
    // thumbnailUrl becomes the cover.
    when (type) {
        1 -> tag.setContentImage(vdpResult.thumbnailUrl)
        5 -> {
            tag.setContent(vdpResult.sourceId)
            tag.setContentMedia(vdpResult.thumbnailUrl)
        }
    }


    load(tag = tag, loadFully = loadFully, autoPlay = autoPlay, savedInstanceState = savedInstanceState)
}
