/*
 * Zooms by changing the view's own scale and pivot from pinch gestures; the image matrix is left
 * alone. Each pinch step multiplies the current zoom and goes through setZoom, which clamps the
 * result to the allowed range. Turning zooming off resets the scale to 1 around the view centre.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.annotation.RestrictTo
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that zooms with a pinch while zoomable, between [MIN_ZOOM] and [MAX_ZOOM].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var zoomable = true
    private var zoom = MIN_ZOOM
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // For example, a zoom of 2 and a step of 1.8 give 3.6, which setZoom clamps to 3.
            setZoom(zoom * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    init {
        PhotoViewUtil.validateZoomLevels(MIN_ZOOM, MID_ZOOM, MAX_ZOOM)
    }

    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
        if (!zoomable) setZoom(MIN_ZOOM, width / 2f, height / 2f)
    }

    override fun setScaleType(scaleType: ScaleType?) {
        // Scale types that the check rejects are ignored without an error, and the current type
        // stays.
        if (PhotoViewUtil.isSupportedScaleType(scaleType)) super.setScaleType(scaleType)
    }

    private fun setZoom(value: Float, focusX: Float, focusY: Float) {
        // The pivot moves to the gesture focus, so the zoom centres on the fingers rather than on
        // the view centre.
        zoom = value.coerceIn(MIN_ZOOM, MAX_ZOOM)
        pivotX = focusX
        pivotY = focusY
        scaleX = zoom
        scaleY = zoom
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (zoomable && isEnabled && PhotoViewUtil.hasDrawable(this)) {
            scaleDetector.onTouchEvent(event)
            // A pinch in progress, or an event whose pointer index is above zero, is consumed here
            // so that super does not also handle it as a tap. Other events fall through to super.
            if (scaleDetector.isInProgress || PhotoViewUtil.getPointerIndex(event.action) > 0) return true
        }
        return super.onTouchEvent(event)
    }

    private companion object {
        const val MIN_ZOOM = 1f
        const val MID_ZOOM = 1.75f
        const val MAX_ZOOM = 3f
    }
}
