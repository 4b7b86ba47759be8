package com.beltevik.sdk.viewer.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.beltevik.sdk.common.rendering.AutoFitMode
import com.beltevik.sdk.viewer.internal.billboard.BillboardOverlay
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import com.beltevik.sdk.viewer.internal.request.target.Target
import com.beltevik.sdk.viewer.internal.requests.Request
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.internal.view.FyuseDisplayControl
import com.beltevik.sdk.viewer.internal.view.FyuseVisibilityController
import com.beltevik.sdk.viewer.internal.view.GestureHandler
import com.beltevik.sdk.viewer.internal.view.ProgressView
import com.beltevik.sdk.viewer.internal.view.fadeOutPlaceholder
import com.beltevik.sdk.viewer.internal.view.listener.AdvancedOnGestureListener
import com.beltevik.sdk.viewer.internal.view.motion.FrameSet
import com.beltevik.sdk.viewer.internal.view.rendering.DirectRenderer
import com.beltevik.sdk.viewer.internal.view.rendering.DirectRendererFactory
import com.beltevik.sdk.viewer.internal.view.setPlaceholderDrawable
import com.beltevik.sdk.viewer.internal.view.tweening.TweeningMode
import com.beltevik.sdk.viewer.listener.OnTagClickListener
import kotlin.math.hypot
import kotlin.math.roundToInt
import proguard.KeepPublic

/**
 * Shows a fyuse: a GL renderer view driven by a FyuseDisplayControl (swipes and device motion move
 * through the frames), a placeholder until the first frames arrive, optional progress views, and
 * the tags of the fyuse, whose taps reach the OnTagClickListener.
 */
@KeepPublic
open class FyuseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    determinateProgressEnabled: Boolean = false,
    indeterminateProgressEnabled: Boolean = false,
) : FrameLayout(context, attrs) {

  /** What the view's helpers read from it. */
  interface Accessor {
    fun getFyuseData(): FyuseData?
    fun getView(): View
    fun getControl(): FyuseDisplayControl<*>
  }

  private val control: FyuseDisplayControl<DirectRenderer> =
      FyuseDisplayControl(context, DirectRendererFactory(context, attrs), TweeningMode.DEFAULT, null)
  private var fyuseData: FyuseData? = null
  private var tagClickListener: OnTagClickListener? = null
  private val overlays = mutableListOf<BillboardOverlay>()
  private val gestureHandler = GestureHandler()
  private val visibilityController = FyuseVisibilityController(object : Accessor {
    override fun getFyuseData() = fyuseData
    override fun getView(): View = this@FyuseView
    override fun getControl(): FyuseDisplayControl<*> = control
  })

  val placeHolder: ImageView = ImageView(context)
  var determinateProgress: ProgressView? = null
    private set
  var indeterminateProgress: ProgressBar? = null
    private set

  /** Width over height of the shown fyuse. */
  var aspectRatio: Double = 0.0
    set(value) {
      field = value
      requestLayout()
    }

  internal val target: Target<FyuseData> = ViewTarget()

  init {
    val rendererView = control.renderer.view
    addView(rendererView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    control.attachView(rendererView)
    addView(placeHolder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    if (determinateProgressEnabled) {
      determinateProgress = ProgressView(context, null).also {
        addView(it, LayoutParams(0, 8, Gravity.BOTTOM))
      }
    }
    if (indeterminateProgressEnabled) {
      indeterminateProgress = ProgressBar(context).also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
      }
    }
    gestureHandler.attachTo(this)
    gestureHandler.listener = object : AdvancedOnGestureListener() {
      override fun onSingleTapConfirmed(e: MotionEvent): Boolean = onTap(e.x, e.y)
    }
  }

  fun setTagClickListener(listener: OnTagClickListener?) {
    tagClickListener = listener
  }

  fun setPlaceholder(drawable: Drawable?) = setPlaceholderDrawable(drawable)

  fun setAutoFitting(mode: AutoFitMode) = control.setAutoFitting(mode)

  open fun setEnableMotion(enable: Boolean) = control.enableMotion(enable)

  fun setEnableGesture(enable: Boolean) = control.enableSwipe(enable)

  val currentPerspective: Float
    get() = control.currentPerspective

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    gestureHandler.handleTouch(ev)
    return super.dispatchTouchEvent(ev)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    visibilityController.onVisibilityChanged(View.VISIBLE)
  }

  override fun onDetachedFromWindow() {
    visibilityController.stopIfRunning()
    super.onDetachedFromWindow()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    visibilityController.onVisibilityChanged(visibility)
  }

  /** The frame on display: the perspective (0..1) mapped onto the fyuse's frame range. */
  private fun currentFrame(frameSet: FrameSet): Int {
    val perspective = control.currentPerspective.coerceIn(0f, 1f)
    return (frameSet.startFrame + perspective * (frameSet.endFrame - frameSet.startFrame)).roundToInt()
  }

  /** A tap within reach of a tag's point on the current frame clicks that tag. */
  private fun onTap(x: Float, y: Float): Boolean {
    val listener = tagClickListener?.takeIf { tagClicksEnabled } ?: return false
    val frameSet = control.fyuse
    val repository = fyuseData?.tagRepository
    if (frameSet == null || repository == null || width == 0 || height == 0) {
      listener.noTagClick()
      return false
    }
    val frame = currentFrame(frameSet)
    val reach = TAG_REACH_DP * resources.displayMetrics.density
    var hit: Tag2DTracker? = null
    var best = Float.MAX_VALUE
    for (tracker in repository.getTrackersAtFrame(frame)) {
      val sample = tracker.keyframeAt(frame) ?: continue
      val distance = hypot(sample.x * width - x, sample.y * height - y)
      if (distance <= reach && distance < best && tracker.tag().isVisible()) {
        hit = tracker
        best = distance
      }
    }
    if (hit != null) listener.onTagClick(hit) else listener.noTagClick()
    return hit != null
  }

  private fun showFyuse(data: FyuseData) {
    fyuseData = data
    control.setFyuse(FrameSet(data), initialPerspective)
    aspectRatio = data.magic.width.toDouble() / data.magic.height
    indeterminateProgress?.visibility = View.GONE
    fadeOutPlaceholder()
    visibilityController.refresh()
  }

  private fun showTags(repository: TagRepository?) {
    overlays.forEach { control.removeOverlay(it) }
    overlays.clear()
    if (!tagsEnabled) return
    repository?.trackers?.forEach { tracker ->
      val title = tracker.getTag().getTitle() ?: ""
      val overlay = tagProducer?.invoke(title, tracker) ?: BillboardOverlay(title, tracker)
      overlays.add(overlay)
      control.addOverlay(overlay)
    }
  }

  private inner class ViewTarget : Target<FyuseData> {
    private var request: Request? = null

    override fun getRequest() = request
    override fun setRequest(request: Request?) { this.request = request }
    override fun getWrappedObject(): Any = this@FyuseView

    override fun onLoadStarted(placeholder: Drawable?) {
      indeterminateProgress?.visibility = View.VISIBLE
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
      indeterminateProgress?.visibility = View.GONE
      setPlaceholderDrawable(errorDrawable)
    }

    override fun onMetadataReady(resource: FyuseData) {
      fyuseData = resource
    }

    override fun onResourceReady(resource: FyuseData) = showFyuse(resource)

    override fun onTagsDataReady(tags: TagRepository?) = showTags(tags)

    override fun onProcessingSliceProgress(current: Int, max: Int, resource: Any?) {
      if (max > 0) determinateProgress?.setProgress(current * 100 / max)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
      fyuseData = null
      showTags(null)
      control.reset()
    }

    override fun onStart() = visibilityController.refresh()
    override fun onStop() = visibilityController.stopIfRunning()
    override fun onDestroy() {}
  }

  // Settings the car session gallery and the tag viewer make.
  private var enforceAspectRatio = false
  private var tagsEnabled = true
  private var tagClicksEnabled = true
  private var initialPerspective = -1f
  private var tagProducer: ((String, Tag2DTracker) -> BillboardOverlay)? = null

  /** Whether the view's height follows its width by the fyuse's aspect ratio. */
  fun setEnforceAspectRatio(enforce: Boolean) {
    enforceAspectRatio = enforce
    requestLayout()
  }

  fun setRotateWithGravity(rotate: Boolean) = control.setRotateWithGravity(rotate)

  /** Makes the overlay of each tag (label, tracker); plain labels without one. */
  fun setTagProducer(producer: ((String, Tag2DTracker) -> BillboardOverlay)?) {
    tagProducer = producer
  }

  fun setTagsEnabled(enabled: Boolean) {
    tagsEnabled = enabled
  }

  fun setTagClicksEnabled(enabled: Boolean) {
    tagClicksEnabled = enabled
  }

  fun setFyuseBackgroundColor(color: Int) = control.setRenderBackground(color)

  /** The perspective (0..1) the next fyuse opens at; -1 keeps the fyuse's own. */
  fun overwriteInitialPerspective(perspective: Float) {
    initialPerspective = perspective
  }

  /** The id of the fyuse on display. */
  val currentFyuseId: String?
    get() = fyuseData?.id

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    if (enforceAspectRatio && aspectRatio > 0) {
      val height = (MeasureSpec.getSize(widthMeasureSpec) / aspectRatio).roundToInt()
      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
  }

  companion object {
    private const val TAG_REACH_DP = 24f
  }
}
