/*
 * Drives a FyuseView inside a TagView: it builds the view hidden, with aspect-ratio and
 * zoom-to-fit settings, then adds, constrains and styles it. loadTag starts a FyuseViewer request
 * only when shouldLoadFully is true, and keeps the request target in loadTarget so reset can clear
 * it. Request callbacks hide TagView's progress bar and photo placeholder and fade the fyuse in,
 * and onTagBound completes the hand-off. The presenter and TagView share these views, so
 * visibility changes made here affect what TagView shows.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.audio

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View

import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintSet

import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.rendering.AutoFitMode
import com.beltevik.sdk.ext.taggingviewer.R
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.removeCardLook
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.Quality
import com.beltevik.sdk.viewer.RequestListener
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import com.beltevik.sdk.viewer.request.target.Target
import com.beltevik.sdk.viewer.view.FyuseView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class TagViewPresenter(val tagView: TagView): TagViewContract {

    companion object {
        private const val TAG = "FyuseTagView"
        /**
         * Progress value that must be exceeded before a visible photo placeholder is swapped for
         * the fyuse.
         */
        private const val MIN_VISIBLE_PROGRESS = 3
    }

    /**
     * The setter forwards each new colour to fyuseView; the initial theme colour reaches the view
     * through the apply block below, because an initializer does not run the setter.
     */
    var backgroundColor: Int = context.getThemeColor(R.attr.colorPrimary)
        set(value) {
            field = value
            fyuseView.setFyuseBackgroundColor(value)
        }

    /**
     * Starts hidden and becomes visible only through animateVisible in the request callbacks.
     */
    private var fyuseView: FyuseView = tagView.createFyuseView().apply {
        id = R.id.tagViewFyuseView
        setRotateWithGravity(true)
        setEnforceAspectRatio(true)
        setAutoFitting(AutoFitMode.ZOOM_TO_FIT)
        gone()
        setFyuseBackgroundColor(backgroundColor)
    }
    /**
     * Target of the latest request started by loadTag; reset passes it to FyuseViewer's clear.
     */
    private var loadTarget: Target? = null

    private val context: Context
        get() = tagView.context

    override fun hide() {
        fyuseView.gone()
    }

    override fun setClickListener(listener: View.OnClickListener?) {
        fyuseView.setOnClickListener(listener)
    }

    /**
     * Pins the fyuse view to all four parent edges with wrap-content height, so a shorter view
     * sits between top and bottom instead of at one edge.
     */
    override fun applyHeightConstraint(cs: ConstraintSet) {
        cs.connect(R.id.tagViewFyuseView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        cs.connect(R.id.tagViewFyuseView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        cs.connect(R.id.tagViewFyuseView, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        cs.connect(R.id.tagViewFyuseView, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        cs.constrainHeight(R.id.tagViewFyuseView, ConstraintSet.WRAP_CONTENT)
    }

    /**
     * The progress bar is hidden in every case, but the photo placeholder only when a full load is
     * in use; otherwise the photo stays as the shown content.
     */
    override fun onTagBound(tag: Tag2) {
        tagView.progressBar.gone()
        if (shouldLoadFully()) {
            tagView.photoView.gone()
        }
    }

    override fun loadTag(tag: Tag2, path: String, targetPath: Any, savedInstanceState: Bundle?) {
        if (shouldLoadFully()) {
            // Requests the full, high-resolution fyuse for targetPath into fyuseView.
            loadTarget = FyuseViewer.with(context)
                .load(targetPath)
                .full(true)
                .quality(Quality.HIGH_RES)
                .listener(object : RequestListener {

                    override fun onLoadFailed(e: FyuseException?, model: Any?): Boolean {
                        tagView.showError()
                        return false
                    }

                    override fun onProgress(progress: Int) {
                        // Swap the placeholders for the fyuse once loading has visibly started
                        if (tagView.progressBar.visibility == View.VISIBLE ||
                            tagView.photoView.visibility == View.VISIBLE && progress > MIN_VISIBLE_PROGRESS ) {
                            // Because && binds tighter than ||, the swap runs whenever the
                            // progress bar is showing, or when only the photo is showing and
                            // progress passes 3. With the photo visible, progress 3 keeps it and 4
                            // swaps it. The view changes are launched on Dispatchers.Main.
                            tagView.launch(Dispatchers.Main) {
                                tagView.photoView.gone()
                                tagView.progressBar.gone()
                                fyuseView.animateVisible()
                            }
                        }
                    }

                    // Calling onTagBound here drops any placeholder that onProgress left visible.
                    override fun onResourceReady(model: Any?): Boolean {
                        fyuseView.animateVisible()
                        onTagBound(tag)
                        return false
                    }
                })
                .into(fyuseView)
        } else {
            // Without a full load no request starts: the progress bar goes and the photo remains.
            onTagBound(tag)
        }
    }

    /**
     * Index 0 makes the fyuse view the first child, so later children draw over it. Filling the
     * screen uses MATCH_CONSTRAINT and turns off aspect enforcement so the view can stretch.
     */
    override fun attachViews(fillScreen: Boolean) {
        tagView.addView(
            fyuseView,
            0,
            if (fillScreen) ConstraintSet.MATCH_CONSTRAINT else ConstraintSet.WRAP_CONTENT
        )
        fyuseView.setEnforceAspectRatio(!fillScreen)
    }

    /**
     * Card mode pairs the primary colour with the card look; otherwise the immersive background
     * colour is used and the card look is removed.
     */
    override fun setCardStyle(enabled: Boolean) {
        if (enabled) {
            fyuseView.setBackgroundColor(context.getThemeColor(R.attr.colorPrimary))
            fyuseView.applyCardLook()
        } else {
            fyuseView.setBackgroundColor(context.getThemeColor(R.attr.colorImmersiveBackground))
            fyuseView.removeCardLook()
        }
    }

    /**
     * Keeps the view flag and the layout in step: an enforced aspect pairs with wrap-content
     * height, otherwise height 0, which is ConstraintSet.MATCH_CONSTRAINT, so the parent
     * constraints set the height.
     */
    fun setAspectEnforced(enforce: Boolean) {
        fyuseView.setEnforceAspectRatio(enforce)
        tagView.applyConstraintSet { set ->
            set.constrainHeight(
                R.id.tagViewFyuseView,
                if (enforce) ConstraintSet.WRAP_CONTENT else 0
            )
        }
    }

    /**
     * True only when TagView asks for a full load and FyuseSDK reports support other than 0.
     */
    fun shouldLoadFully(): Boolean {
        return tagView.loadFully && FyuseSDK.getSdkSupport() != 0
    }

    /**
     * Sets a transparent placeholder before asking FyuseViewer to clear the request held in
     * loadTarget.
     */
    override fun reset(){
        fyuseView.setPlaceholder(ColorDrawable(Color.TRANSPARENT))
        FyuseViewer.with(context).clear(loadTarget)
    }
}
