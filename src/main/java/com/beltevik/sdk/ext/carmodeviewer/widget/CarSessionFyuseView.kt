/*
 * A clickable preview widget that shows either a 360 capture loaded through FyuseViewer or a still
 * image in the placeholder, and on click opens CarSessionViewerActivity with its stored options.
 * Content arrives one of two ways: loadImageURLs sets the still image directly, while loadViaVDPId
 * asks NetworkDataRepository for session data and lets sessionObserver pick a 360 URL or a still
 * image. Both paths end in refreshContent, which picks the branch and toggles the 360 icon,
 * spinners and error overlay. The loaded flag, set by either path, decides whether a click
 * launches the viewer.
 */
package com.beltevik.sdk.ext.carmodeviewer.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import coil.request.ImageRequest
import coil.request.ImageResult

import com.beltevik.sdk.ext.carmodeviewer.CarSessionViewerActivity
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.headline6
import com.beltevik.sdk.ext.ui.keyLine2
import com.beltevik.sdk.ext.ui.keyLine4
import com.beltevik.sdk.ext.ui.keyLine8
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.Quality
import com.beltevik.sdk.viewer.request.target.Target
import com.beltevik.sdk.viewer.view.FyuseView
import com.google.android.material.textview.MaterialTextView

import kotlin.jvm.JvmOverloads

import proguard.KeepLib
import proguard.KeepName

@KeepName
class CarSessionFyuseView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FyuseView(ContextThemeWrapper(context, R.style.FyuTheme_Dark), attrs, true, true), View.OnClickListener {

  private val icon360View = AppCompatImageView(getContext()).apply { id = R.id.imageView360 }
  private val errorView = MaterialTextView(getContext()).apply { id = R.id.errorTextView }

  /**
   * Kept so a tap on the error overlay can retry the same id; onClick also needs it or imageUrls
   * to be set.
   */
  private var vdpId: String? = null
  private var previewUrl: String? = null
  private var fyuseUrl: String? = null
  private var imageUrl: String? = null
  private var title: String? = null
  private var toolbarColor = 0
  private var toolbarContentColor = 0
  private var enableMotion = true
  private var enablePagerControl = false
  private var displayFyuseStandalone = true
  private var progressiveLoad = true
  /**
   * True right after loadImageURLs; on the id path it comes from the session's hasFrames, and a
   * click does nothing while it is false.
   */
  private var loaded = false

  private var imageUrls: Array<out String>? = null

  private var fyuseTarget: Target? = null
  private val repository: NetworkDataRepository
  private var sessionLiveData: LiveData<NetworkDataRepository.SessionData>? = null

  // Re-measures and re-lays out the view with its current bounds
  private val relayoutAction = {
    measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    )
    layout(left, top, right, bottom)
  }

  /**
   * With an imagePath, that path becomes the 360 source and thumbPath the still. Otherwise the
   * vdpId of the first item in the first type group is loaded as the still image; for example,
   * itemsByType {"a": [item with vdpId "x"]} gives imageUrl "x" and fyuseUrl stays null.
   */
  private var sessionObserver = Observer<NetworkDataRepository.SessionData> {
    if (it != null) {
      imageUrl = if (it.imagePath != null) {
        fyuseUrl = it.imagePath
        it.thumbPath
      } else {
        it.itemsByType?.values?.firstOrNull()?.firstOrNull()?.vdpId
      }

      // Nothing to show: both spinners and the icon are hidden and the overlay appears, and loaded
      // stays false, so only a tap on the overlay (a retry) does anything.
      if (imageUrl == null && fyuseUrl == null) {
        determinateProgress?.gone()
        icon360View.gone()
        indeterminateProgress?.gone()
        errorView.visible()
      } else {
        loaded = it.hasFrames
        previewUrl = it.imagePath
        refreshContent()
      }
    } else {
      // Null session data shows the overlay without touching the spinners.
      errorView.isVisible = true
    }
  }

  init {
    setEnableGesture(false)
    setOnProtectedSingleClickListener(this)
    // The first child must not take clicks, or taps would never reach this view's listener.
    getChildAt(0).isClickable = false

    val dp8 = context.keyLine8()
    val dp2 = context.keyLine2()
    setEnforceAspectRatio(true)
    repository = NetworkDataRepository()

    icon360View.setPadding(dp2, dp2, dp2, dp2)
    icon360View.setImageResource(R.drawable.cmv_ico_360)
    addView(icon360View, dp8, dp8)

    val dp4 = context.keyLine4()
    errorView.setText(R.string.fyu_cmv_360_unavailable_error)
    errorView.headline6()
    errorView.setPadding(dp4, dp4, dp4, dp4)
    errorView.setBackgroundColor(getContext().getThemeColor(R.attr.colorOverlay))
    errorView.setTextColor(getContext().getThemeColor(R.attr.colorOnOverlay))
    errorView.gravity = Gravity.CENTER
    // Retries only on the id path; after loadImageURLs vdpId is null and the tap does nothing.
    errorView.setOnProtectedSingleClickListener {
      vdpId?.let { loadViaVDPId(it) }
    }
    addView(errorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    // Hidden until a load fails or the session has nothing to show.
    errorView.gone()
  }

  override fun requestLayout() {
    super.requestLayout()
    // After each layout request, relayoutAction is also queued, so one more measure and layout
    // runs at the view's current size.
    post(relayoutAction)
  }

  @KeepLib
  fun setTitle(title: String) {
    this.title = title
  }

  @KeepLib
  fun setToolbarColor(toolbarColor: String) {
    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
    // IllegalArgumentException for strings it cannot parse.
    this.toolbarColor = Color.parseColor(toolbarColor)
  }

  @KeepLib
  fun setToolbarContentColor(toolbarContentColor: String) {
    this.toolbarContentColor = Color.parseColor(toolbarContentColor)
  }

  @KeepLib
  fun setEnablePagerControl(enablePagerControl: Boolean) {
    this.enablePagerControl = enablePagerControl
  }

  /**
   * Super is not called; the flag is only stored and passed to the viewer activity on click.
   */
  override fun setEnableMotion(enableMotion: Boolean) {
    this.enableMotion = enableMotion
  }

  @KeepLib
  fun setDisplayFyuseStandalone(displayFyuseStandalone: Boolean) {
    this.displayFyuseStandalone = displayFyuseStandalone
  }

  fun setProgressiveLoad(progressiveLoad: Boolean) {
    this.progressiveLoad = progressiveLoad
  }

  @KeepLib
  fun loadImageURLs(vararg imageURLs: String) {
    // The first URL becomes the preview, so calling this with no arguments throws
    // ArrayIndexOutOfBoundsException. Clearing fyuseUrl and vdpId makes refreshContent take the
    // still-image branch.
    this.imageUrls = imageURLs
    fyuseUrl = null
    vdpId = null
    fyuseTarget?.let { FyuseViewer.with(context).clear(it) }
    loaded = true
    imageUrl = imageURLs[0]
    refreshContent()
  }

  @KeepLib
  fun loadViaVDPId(vdpId: String) {
    fyuseUrl = null
    imageUrl = null
    previewUrl = null
    loaded = false
    this.vdpId = vdpId

    fyuseTarget?.let { FyuseViewer.with(context).clear(it) }
    setPlaceholder(ColorDrawable(Color.BLACK))

    // Detaching from the previous session first keeps an earlier request from overwriting the new
    // one when it resolves.
    this.sessionLiveData?.removeObserver(sessionObserver)
    val sessionLiveData = repository.loadSession(vdpId).also { this.sessionLiveData = it }
    (context as? LifecycleOwner)?.let {
      sessionLiveData.observe(it, sessionObserver)
    } ?: sessionLiveData.observeForever(sessionObserver)
  }

  override fun onClick(v: View) {
    // Needs a non-empty id or a set of image URLs, and loaded must be true; otherwise the click is
    // ignored.
    if (!TextUtils.isEmpty(vdpId) || imageUrls != null) {
      if (loaded) {
        val intent = Intent(v.context, CarSessionViewerActivity::class.java)
        intent.putExtra("EXTRA_VDP_ID", vdpId)
        intent.putExtra("EXTRA_CAR_NAME", title)
        intent.putExtra("EXTRA_TOOLBAR_COLOR", toolbarColor)
        intent.putExtra("EXTRA_TOOLBAR_CONTENT_COLOR", toolbarContentColor)
        intent.putExtra("EXTRA_INITIAL_PERSPECTIVE", currentPerspective)
        intent.putExtra("EXTRA_ENABLE_MOTION", enableMotion)
        intent.putExtra("EXTRA_ENABLE_PAGER_CONTROLS", enablePagerControl)
        intent.putExtra("EXTRA_DISPLAY_FYUSE_STANDALONE", displayFyuseStandalone)
        intent.putExtra("EXTRA_IMAGE_URLS", imageUrls)
        intent.putExtra("EXTRA_PROGRESSIVE_LOAD", progressiveLoad)

        v.context.startActivity(intent)
      }
    }
  }

  @KeepLib
  fun clear() {
    // Cancels any 360 load and empties the placeholder, but keeps the stored URLs, id and flags.
    fyuseTarget?.let { FyuseViewer.with(context).clear(it) }
    placeHolder.setImageDrawable(null)
  }

  private fun refreshContent() {
    errorView.isVisible = false
    if (!TextUtils.isEmpty(fyuseUrl)) {
      // Kept so later loads or clear() can cancel this request.
      fyuseTarget = FyuseViewer.with(context)
          .load(fyuseUrl)
          .full(true)
          .quality(Quality.LOW_RES)
          .into(this)
      icon360View.isVisible = true
    } else {
      // Still-image branch: the spinner shows until the image request succeeds or fails.
      determinateProgress?.isVisible = false
      icon360View.isVisible = false
      indeterminateProgress?.isVisible = true
      placeHolder.isVisible = true
      placeHolder.scaleType = ImageView.ScaleType.CENTER_CROP
      // The indeterminate spinner is hidden on success or error.
      placeHolder.loadImage(url = imageUrl) {
        listener(object : ImageRequest.Listener {
          override fun onCancel(request: ImageRequest) {
          }

          // A failed image load shows the overlay; on the id path, a tap on it reloads the
          // session.
          override fun onError(request: ImageRequest, throwable: Throwable) {
            indeterminateProgress?.isVisible = false
            errorView.isVisible = true
          }

          override fun onStart(request: ImageRequest) {
          }

          override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
            indeterminateProgress?.isVisible = false
          }
        })
      }
    }
  }
}
