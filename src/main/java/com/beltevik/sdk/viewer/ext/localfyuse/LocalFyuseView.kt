package com.beltevik.sdk.viewer.ext.localfyuse

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import com.beltevik.sdk.viewer.internal.view.FyuseViewSizeListener
import com.beltevik.sdk.viewer.view.FyuseView
import proguard.KeepPublic

/**
 * A [FyuseView] for the fyuses captured on this device (a session's captures, loaded from their
 * files); the tag screens switch its motion off while a tag is placed.
 */
@KeepPublic
open class LocalFyuseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FyuseView(context, attrs) {

    private var aspectRatioController: FyuseViewSizeListener? = null

    fun enableMotion(enable: Boolean) = setEnableMotion(enable)

    /** Sizes the view when its size changes, unless the controller handles the size itself. */
    fun setAspectRatioController(controller: FyuseViewSizeListener?) {
        aspectRatioController = controller
    }

    /** Shows [thumbnail] in the placeholder until a fyuse is loaded. */
    fun setThumbnail(thumbnail: Bitmap?) {
        placeHolder.setImageBitmap(thumbnail)
        placeHolder.visibility = View.VISIBLE
    }

    /** Whether the processing mesh animates over the thumbnail; no mesh is drawn here, the choice is kept. */
    private var meshAnimation = true

    fun setEnableMeshAnimation(enable: Boolean) {
        meshAnimation = enable
    }

    /** Shows the tags of [repository] on the loaded fyuse, or none when [enabled] is false. */
    fun bindTags(repository: TagRepository?, enabled: Boolean) {
        setTagsEnabled(enabled)
        target.onTagsDataReady(repository)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        aspectRatioController?.let { if (!it.handleSize(this, w, h)) it.onSizeChanged(this, w, h) }
    }
}
