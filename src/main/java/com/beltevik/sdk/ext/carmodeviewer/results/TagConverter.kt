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
        ?.tag
        ?.let {
            return it.toItemFromModel()
        }
    return VdpResult()
}


fun Tag2?.toItemFromModel(): VdpResult {
    this?.let {
        val result = VdpResult()
        // url takes precedence over path when both are set.
        result.modelName = it.url ?: it.path
        // maps the numeric tag type to its type key
        result.fyuseId = when (it.type) {
            // Unknown types fall back to "img". loadItem maps these keys back to the same numbers.
            3 -> "fyuse"
            1 -> "img"
            5 -> "audio"
            4 -> "video"
            else -> "img"
        }
        result.vdpId = it.url
        result.thumbnailUrl = it.url
        // thumbnail is used only when it is a String. Otherwise, type 3 derives a thumbnail URL
        // from url, and other types reuse url or path.
        result.sourceId = it.thumbnail as? String
            ?: if (it.type == 3) {
                ViewerUtils.getThumbnailURL(it.url)
            } else {
                it.url ?: it.path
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

    val tag = Tag2(vdpResult.vdpId, type, "")
    tag.thumbnail = vdpResult.sourceId
    tag.url = vdpResult.thumbnailUrl

    // For type 1, thumbnail and url both become thumbnailUrl. For type 5, url becomes sourceId and
    // thumbnailUrl becomes the cover.
    when (type) {
        1 -> tag.thumbnail = vdpResult.thumbnailUrl
        5 -> {
            tag.url = vdpResult.sourceId
            tag.coverUrl = vdpResult.thumbnailUrl
        }
    }


    load(tag = tag, forceLoad = loadFully, autoPlayAudio = autoPlay, savedInstanceState = savedInstanceState)
}
