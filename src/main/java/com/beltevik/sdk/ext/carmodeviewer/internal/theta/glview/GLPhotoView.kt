/*
 * An OpenGL ES 2 view that shows one photo through a CarModelRenderer and turns touch input into
 * rotation, zoom and tag taps. onTouchEvent gives every event to the pinch detector first, and
 * only while no pinch is running to the gesture detector, whose scroll rotates the renderer and
 * whose single tap hit-tests the renderer's overlays. Overlays added here are linked to the
 * renderer and kept in its overlays list, which the tap handler walks. setTexture, addOverlay,
 * scrolls and pinches each call redraw after changing the renderer.
 */
package com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.annotation.RestrictTo
import androidx.core.view.GestureDetectorCompat
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.utils.dpToPixel
import com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.overlay.TagOverlay
import com.beltevik.sdk.ext.carmodeviewer.model2.ThetaPhoto
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import kotlin.math.abs
import kotlin.math.max
import proguard.KeepName

/**
 * OpenGL view for a single Theta photo.
 */
@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class GLPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GlView(context, attrs) {

    companion object {
        private val TAG = GLPhotoView::class.java.simpleName
    }

    /**
     * Holds the photo source, the overlay list, the field of view and the screen, pixel and uv
     * conversions that every method here uses.
     */
    private var renderer: CarModelRenderer = CarModelRenderer()
    private lateinit var gestureDetector: GestureDetectorCompat
    private lateinit var scaleDetector: ScaleGestureDetector

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        isLongClickable = true

        gestureDetector = GestureDetectorCompat(context, object : GestureDetector.OnGestureListener {
            // Scroll steps larger than this many pixels on either axis in a single event are
            // dropped.
            private val someDistance = 100

            // Returning true for the down event lets the detector go on to report the taps and
            // scrolls that follow.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onShowPress(e: MotionEvent) = Unit

            override fun onSingleTapUp(e: MotionEvent): Boolean {

                     onTagClick?.let {

                         // Builds a touch box minTouchSize wide, shifted upwards: with min 144 and
                         // a tap at (500, 800) the corners are (428, 692) and (572, 836), and both
                         // are mapped to photo pixels. If either corner misses the photo, the tap
                         // returns false without calling onNoTagClick.
                         val min = minTouchSize
                         val pixMin = renderer.screenToPixel(e.x - min / 2, e.y - min / 2 - min / 4) ?: return false
                         val pixMax = renderer.screenToPixel(e.x + min / 2, e.y + min / 4) ?: return false

                         renderer.overlays.forEach {
                             val pixPos = toPixelCoords(floatArrayOf(it.anchorX, it.anchorY)) ?: return@forEach
                             // Both range orders are tested, so a hit counts even when the
                             // projection leaves pixMin larger than pixMax.
                             val validx = ((pixPos[0] in pixMin[0]..pixMax[0])
                                     || (pixPos[0] in pixMax[0]..pixMin[0]))
                             val validy = ((pixPos[1] in pixMin[1]..pixMax[1])
                                     || (pixPos[1] in pixMax[1]..pixMin[1]))
                             // The first overlay whose anchor falls inside the box gets its tag
                             // passed to onTagClick, and the search stops there.
                             if (validx && validy)
                             {
                                 it.tracker
                                     .tag()
                                     .let { it1 -> onTagClick?.invoke(it1) }
                                 return true
                             }
                         }
                     }
                    // Reached when onTagClick is unset or no overlay anchor lies in the box.
                    // Anchors that cannot be mapped to pixels are skipped.
                    onNoTagClick?.invoke()
                    return false
            }

            override fun onScroll(
                e1: MotionEvent,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                if (abs(distanceX) > someDistance || abs(distanceY) > someDistance)
                    return false
                // Rotate by the amount of pixels scrolled
                val dim = max(height, width)
                // The field of view is clamped to 30..110 to scale the drag. With dim 1080 and fov
                // 110, tot is 360 and a 36 px drag rotates by 0.1. At fov 55, tot is 720 and the
                // same drag rotates by 0.05, so zoomed-in views turn more slowly.
                var zoomFactor = renderer.fieldOfView.coerceAtLeast(30f).coerceAtMost(110f) / 110f
                var tot = (dim / 3) / zoomFactor
                // The vertical distance is negated before it is handed to rotate.
                renderer.rotate(distanceX / tot, -(distanceY / tot))
                redraw()
                return true
            }

            // A long press only logs the screen point and the photo pixel under it.
            override fun onLongPress(e: MotionEvent) {
                DLog.debug(TAG, "long press ${e.x} ${e.y}")
                val pixPos = renderer.screenToPixel(e.x, e.y)
                pixPos?.let {
                    DLog.debug(TAG, "pix: ${it[0]} ${it[1]}")
                }
            }

            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean = false
        })

        scaleDetector = ScaleGestureDetector(context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // The pinch scale factor is passed straight to the renderer, then the view is
                // redrawn.
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    renderer.zoom(detector.scaleFactor)
                    redraw()
                    return true
                }
            })
    }

    fun addOverlay(overlay: TagOverlay) {
        overlay.glView = renderer
        renderer.overlays.add(overlay)
        redraw()
    }

    // Converts pixel coordinates to float coordinates
    fun toFloatCoords(location: IntArray): FloatArray? {
        return renderer.pixelToUv(location)
    }

    fun pickPixel(x: Float, y: Float): IntArray? {
        return renderer.screenToPixel(x, y)
    }

    fun toPixelCoords(location: FloatArray): IntArray? {
        return renderer.uvToPixel(location)
    }

    /**
     * Unlike addOverlay, removing or clearing overlays does not request a redraw.
     */
    fun removeOverlay(overlay: TagOverlay) {
        renderer.overlays.remove(overlay)
    }

    fun clearOverlays() {
        renderer.overlays.clear()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The pinch detector sees every event. While a pinch is in progress, the gesture detector
        // is skipped and false is returned.
        scaleDetector.onTouchEvent(event)
        var res = false
        if (!scaleDetector.isInProgress) {
            res = gestureDetector.onTouchEvent(event)
            if (!res) {
                // The parent handler runs only for events the gesture detector did not consume.
                // Its result is ignored and res is returned.
                super.onTouchEvent(event)
            }
        }
        return res
    }

    fun setTexture(thumbnail: ThetaPhoto?) {
        renderer.source = thumbnail
        redraw()
    }

    var onTagClick: ((Tag2)->Unit)? = null
    var onNoTagClick: (()->Unit)? = null

    /**
     * Declared after the init block but read only when a tap arrives, so it is set by then. Its
     * value is 48 dp in pixels.
     */
    private val minTouchSize = context.dpToPixel(48)
}
