/*
 * Lets the user place an interior tag on a panoramic capture by tapping or dragging a magnifier
 * over it, then passes the picked position on to the next step. Touches on the capture view go
 * through a GestureDetector to this fragment's callbacks, which hand view coordinates to
 * MagnifierPositioner together with pickCallback; that callback maps them to image coordinates,
 * stores them in tagPosition and enables the place button. The panorama is loaded on the IO
 * dispatcher into the activity-scoped view model only while viewerState is null, then set as the
 * view's texture. With a tag in the navigation arguments, the place button replaces that tag's
 * trackers and opens the preview; without one, it builds a new tag and opens type selection.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentPlaceInteriorTagBinding
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import com.beltevik.sdk.ext.carmodeviewer.model2.ThetaPhoto
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.MagnifierPositioner
import com.beltevik.sdk.ext.taggingcapture.internal.util.applyLayoutMode
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.onTopOfView
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.applyFullscreenFlags
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.setTextResetCompound
import com.beltevik.sdk.ext.utils.showWithTextAndListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proguard.KeepName

/**
 * [Fragment] that allows picking a tag location.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class PlaceInteriorTagFragment :
    Fragment(R.layout.carmode_fragment_place_interior_tag),
    GestureDetector.OnGestureListener {
    /**
     * Scoped to the activity, so the session and viewerState are shared across the flow's screens
     * and a panorama loaded once is reused here.
     */
    private val viewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }
    private val navArgs: PlaceInteriorTagFragmentArgs by navArgs()
    private val binding by viewBinding(CarmodeFragmentPlaceInteriorTagBinding::bind)

    /**
     * Binds the included bottom-button layout from the root view again on every access instead of
     * caching it.
     */
    private val bottomButtons: FyuTaggingMergeBottomButtonsBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    /**
     * Normalized image coordinates as [x, y]; null until the first accepted pick, and the
     * place-button listeners do nothing while it is null.
     */
    private var tagPosition: FloatArray? = null
    /**
     * Set only when a scroll gesture begins on the tag setter, and cleared by the touch listener
     * on ACTION_UP or ACTION_CANCEL.
     */
    private var dragging = false
    private var pendingTag: TagWithData? = null
    /**
     * Both dimensions are read from the same dimension resource, so width and height are equal.
     */
    private var magnifierWidth = 0
    private var magnifierHeight = 0
    var gestureDetector: GestureDetector? = null
    private var captureMissing = true

    /**
     * Posted to the capture view so that it runs after layout, when the root has real sizes; it
     * returns early if the view was destroyed before it ran. The start point halves the root size,
     * so a 1080x1920 root puts the first pick at (540, 960).
     */
    private val showTagRunnable = Runnable {
        view ?: return@Runnable
        binding.carModeTagSetter.animateVisible()

        // set the initial tag position to the middle of the view
        pickTagAt(
            (binding.root.width shr 1).toFloat(),
            (binding.root.height shr 1).toFloat()
        )

        // reset the aspect ratio so it fills the screen
        binding.root.applyLayoutMode(
            binding.carModeThetaCapture,
            true
        )
        binding.root.applyConstraintSet {
            it.setDimensionRatio(R.id.carMode_thetaCapture, "")
        }
    }

    /**
     * pickPixel returning null means the point missed the image, and then tagPosition stays as it
     * was. A float position is kept only if neither coordinate is exactly 0 or 1, so (0.42, 0.5)
     * is accepted while (1.0, 0.3) leaves the previous pick in place.
     */
    private val pickCallback: (Float, Float) -> Unit = { x: Float, y: Float ->
        // map the view coordinates to a point of the image
        binding.carModeThetaCapture.pickPixel(x, y)?.let {

            DLog.debug(
                TAG,
                "picked tag location x=$x y=$y  -> (${it[0]},${it[1]})"
            )

            binding.carModeThetaCapture.toFloatCoords(it)?.let { tagPos ->
                if (tagPos[0] != 0f && tagPos[0] != 1f && tagPos[1] != 0f && tagPos[1] != 1f) {
                    tagPosition = tagPos
                    bottomButtons.carModeButtonEndElevated.isEnabled = tagPosition != null
                }
            }
        }
    }

    /**
     * Passes pickCallback, so the point chosen through MagnifierPositioner updates tagPosition and
     * the place button.
     */
    private fun pickTagAt(x: Float, y: Float) {
        MagnifierPositioner.positionMagnifier(
            binding.carModeThetaCapture,
            binding.carModeTagSetter,
            x,
            y,
            offsetHalfMagnifier = true,
            pickCallback
        )
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return false
    }

    /**
     * Flings are not consumed; only scrolls and single taps move the tag.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent?) {
        // NOOP
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume so the screen returns to fullscreen after another window or
        // screen has been shown.
        requireActivity().applyFullscreenFlags()
    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {

        // Decided once per gesture: dragging turns on only if the scroll's first event was
        // ACTION_DOWN and landed on the tag setter.
        if (!dragging && e1.action == MotionEvent.ACTION_DOWN) {
            dragging = e1.onTopOfView(binding.carModeTagSetter)
        }

        // MagnifierPositioner receives the dragging flag, and its result becomes the consumed
        // value for this event.
        return MagnifierPositioner.positionTag(
            dragging,
            binding.carModeThetaCapture,
            binding.carModeTagSetter,
            e2.x,
            e2.y,
            pickCallback
        )
    }

    override fun onShowPress(e: MotionEvent?) {
        // NOOP
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // A tap moves the magnifier straight to the tapped point, using the same half-magnifier
        // offset as the initial placement.
        MagnifierPositioner.positionMagnifier(
            binding.carModeThetaCapture,
            binding.carModeTagSetter,
            e.x,
            e.y,
            offsetHalfMagnifier = true,
            pickCallback
        )
        return true
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("place_tag")
        super.onViewCreated(view, savedInstanceState)

        magnifierWidth = requireContext().resources.getDimensionPixelSize(R.dimen.cm_tagMagnifier)
        magnifierHeight = requireContext().resources.getDimensionPixelSize(R.dimen.cm_tagMagnifier)

        gestureDetector = GestureDetector(requireContext(), this)

        captureMissing = viewModel.session.interiorCapture == null

        // resolveSessionFile returning null leaves viewerState null, so setTexture then gets null;
        // setTexture runs after withContext returns, back in the launching coroutine's context.
        launchIfViewCreated {
            withContext(Dispatchers.IO) {
                if (viewModel.viewerState == null) {
                    val capture = viewModel.session.interiorCapture
                    viewModel.session.resolveSessionFile(capture?.file)?.let {
                        viewModel.viewerState = ThetaPhoto.load(it)
                    }
                }
            }
            binding.carModeThetaCapture.setTexture(viewModel.viewerState)
        }

        binding.carModeMessage.carModeMessage.setTextResetCompound(
            R.string.fyu_choose_tag_placement
        )

        // A tag in the arguments means an existing tag is being placed again; the session path
        // lambda runs only on click and throws if the directory path is null.
        navArgs.tag?.let { tag ->
            val sessionPath = {
                viewModel.session.directory.absolutePath
                    ?: throw RuntimeException("Session is not allowed to be null")
            }
            bottomButtons.carModeButtonEndElevated.showWithTextAndListener(
                R.string.fyu_place_tag
            ) {
                if (tagPosition != null) {
                    // The copy carries just one tracker, at the picked position, replacing
                    // whatever trackers the tag had.
                    val position = TagTracker(0.0f, tagPosition!![0], tagPosition!![1])
                    val definedTag = tag.copy(tagTrackers = listOf(position))
                    findNavController().navigateSafely((
                        PlaceTagFragmentDirections2.toPreviewInteriorTag(
                            definedTag,
                            sessionPath()
                        )
                        ))
                }
            }
        } ?: run {
            bottomButtons.carModeButtonEndElevated.showWithTextAndListener(
                R.string.fyu_place_tag
            ) {
                if (tagPosition != null) {
                    val positionTag = TagTracker(0.0f, tagPosition!![0], tagPosition!![1])
                    // With no tag in the arguments, a new one is built from a Tag with type 1 and
                    // a single tracker, and the user picks its type next.
                    val definedTag = TagWithData(Tag(type = 1), listOf(positionTag))

                    findNavController().navigateSafely(
                        PlaceTagFragmentDirections2.toSelectInteriorTagType(
                            definedTag
                        )
                    )
                }
            }
        }

        // Usually disabled at this point, since tagPosition stays null until showTagRunnable makes
        // the first pick after layout.
        bottomButtons.carModeButtonEndElevated.isEnabled = tagPosition != null

        // Each touch is fed to the gesture detector; dragging is reset on up or cancel so that the
        // next drag must start on the tag setter again.
        binding.carModeThetaCapture.setOnTouchListener { _, event ->
            val performed = gestureDetector?.onTouchEvent(event) ?: false
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                dragging = false
            }

            performed
        }

        // Posting defers the initial placement until the capture view has been laid out.
        binding.carModeThetaCapture.post(showTagRunnable)

        // Toolbar
        binding.carModeToolbar.carModeToolbar.toBackNavigationIcon()
        binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnImmersiveBackground)
        // Navigation up leaves this screen without keeping the picked position.
        binding.carModeToolbar.carModeToolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        // The end button's text is tinted with the immersive background colour from the theme.
        bottomButtons.carModeButtonEnd.setTextColor(
            requireContext().getThemeColor(R.attr.colorImmersiveBackground)
        )

        // Attaches the flow's guide to this toolbar through the shared view model.
        viewModel.bindToolbarGuide(
            binding.carModeToolbar.carModeToolbar
        )
    }

    companion object {
        /**
         * Used as the log tag for the debug output in pickCallback.
         */
        private const val TAG = "PlaceTagController"
    }
}
