package com.beltevik.sdk.ext.taggingcapture.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.FyuseFileHelper
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentPlaceTagBinding
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.MagnifierPositioner
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.tags.ScreenTag
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.showWithText
import com.beltevik.sdk.ext.utils.showWithTextAndListener
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.FyuseViewer
import java.io.File
import kotlin.math.roundToInt
import proguard.KeepName

/**
 * Shows the tag's captured fyuse with a tag setter the user drags onto the spot to tag. Confirm
 * tracks that spot through the fyuse's frames ([PlaceTagClickHandler]) and hands the tag with its
 * trackers on; a spot that can't be tracked shows the placement error.
 */
@KeepName
open class PlaceTagFragment : androidx.fragment.app.Fragment(R.layout.fyu_tagging_fragment_place_tag),
    GestureDetector.OnGestureListener {

    /** A spot on a frame of the fyuse, in frame pixels. */
    class TapPosition(val index: Int, val x: Float, val y: Float)

    internal val binding by viewBinding(PlaceTagBinder)

    private val bottomButtons get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    val toolbar: Toolbar get() = binding.carModeToolbar.carModeToolbar

    private lateinit var tagWithData: TagWithData
    private lateinit var sessionDir: File

    /** The fyuse the tag is placed on: the tag's own. */
    internal open val fyuseFile: File get() = File(sessionDir, tagWithData.tag.file.orEmpty())

    /** The spot under the tag setter, or null before it has been read. */
    internal var tapPosition: TapPosition? = null

    private var setterX = 0f
    private var setterY = 0f
    private var dragging = false
    private var dragDownTime = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No tag: a new one is placed.
        tagWithData = arguments?.getSerializable("tag") as? TagWithData ?: TagWithData(Tag())
        sessionDir = arguments?.getString("sessionPath").asFileOrNull(false)
            ?: throw RuntimeException("Required argument `sessionPath` missing")
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ScreenTag.record("PlaceTag")
        toolbar.toBackNavigationIcon()
        toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        binding.carModeMessage.carModeMessage.showWithText(R.string.fyu_place_tag)
        FyuseViewer.with(requireContext()).load(fyuseFile).into(binding.carModeFyuseMainPreview)
        binding.carModeFyuseMainPreview.setOnTouchListener(GestureTouchListener(GestureDetector(requireContext(), this)))
        val handler = PlaceTagClickHandler(this) { tracked ->
            val placed = tagWithData.copy(
                tag = tagWithData.tag.copy(referenceFrame = tracked.tag.referenceFrame),
                tagTrackers = tracked.tagTrackers
            )
                .also { it.modified = true }
            onTagPlaced(placed)
        }
        bottomButtons.carModeButtonEndElevated.showWithTextAndListener(R.string.fyu_place_tag) { handler(it) }
    }

    /**
     * Reads the spot under the tag setter on the frame shown now: the view's perspective (0..1)
     * picks the frame, and the setter's place in the view scales to the frame's pixels.
     */
    fun updateTapPosition() {
        val preview = binding.carModeFyuseMainPreview
        MagnifierPositioner.positionTag(false, preview, binding.carModeTagSetter, 0f, 0f) { x, y ->
            setterX = x
            setterY = y
        }
        val fyuse = try {
            FyuseFileHelper.loadBundle(fyuseFile).fyuse
        } catch (e: Exception) {
            DLog.warn(logTag(), "Can't read the fyuse to place the tag on")
            null
        }
        if (fyuse == null || preview.width == 0 || preview.height == 0) {
            tapPosition = null
            return
        }
        val frame = (preview.currentPerspective.coerceIn(0f, 1f) * (fyuse.frameCount - 1)).roundToInt()
        tapPosition = TapPosition(
            frame,
            setterX / preview.width * fyuse.cameraSize.width.toFloat(),
            setterY / preview.height * fyuse.cameraSize.height.toFloat()
        )
    }

    fun onTagDetectionStarted() {
        binding.carModeProgress.carModeProgress.visible()
        bottomButtons.carModeButtonEndElevated.isEnabled = false
    }

    fun onTagDetectionFailed() {
        binding.carModeProgress.carModeProgress.gone()
        bottomButtons.carModeButtonEndElevated.isEnabled = true
    }

    /** Hands the placed tag to the next destination. */
    open fun onTagPlaced(tagWithData: TagWithData) {
        binding.carModeProgress.carModeProgress.gone()
        findNavController().navigateSafely(
            R.id.action_place_tag_fragment_to_next_fragment,
            bundleOf("tag" to tagWithData, "sessionPath" to sessionDir.absolutePath)
        )
    }

    private fun moveSetter(x: Float, y: Float) {
        MagnifierPositioner.positionMagnifier(binding.carModeFyuseMainPreview, binding.carModeTagSetter, x, y, false) { tx, ty ->
            setterX = tx
            setterY = ty
        }
        // A moved setter names a new spot, read again on confirm.
        tapPosition = null
    }

    override fun onDown(e: MotionEvent): Boolean = true

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        moveSetter(e.x, e.y)
        return true
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (e1.action == MotionEvent.ACTION_DOWN && e1.downTime != dragDownTime) {
            dragDownTime = e1.downTime
            val setter = binding.carModeTagSetter
            dragging = e1.x >= setter.x && e1.x <= setter.x + setter.width && e1.y >= setter.y && e1.y <= setter.y + setter.height
        }
        if (dragging) moveSetter(e2.x, e2.y)
        return dragging
    }

    override fun onLongPress(e: MotionEvent) {}

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = false

    companion object {
        fun logTag(): String = PlaceTagFragment::class.java.simpleName
    }
}
