/*
 * Draws a tilt indicator over the view. An OrientationSource feeds roll changes into updateRoll,
 * which decides whether to redraw. onDraw converts the roll to degrees, rotates a translucent
 * colored rectangle by it and erases the unrotated frame area so only the tilted overhang shows,
 * then strokes the guide frames. onLayout has to run before drawing is meaningful, because it
 * computes both frame rectangles from the view size. The orientation source is released on detach
 * and rebuilt on attach when it no longer reports valid data.
 */
package com.beltevik.sdk.ext.carmodeflow.overlay.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.utils.OrientationSource
import com.beltevik.sdk.ext.utils.getThemeColor
import kotlin.math.abs
import kotlin.math.roundToInt

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CarAlignmentView : View {
    companion object {
        /**
         * Tilt thresholds in degrees, compared against the absolute roll in onDraw: at or below
         * minTilt nothing is filled, below warnTilt the fill is okColor, below errorTilt it is
         * warnColor, otherwise errorColor.
         */
        private const val minTilt = 1.2f
        private const val warnTilt = 2.0f
        private const val errorTilt = 4.0f
        /**
         * Fractions of the view size: wideMarginRatio or narrowMarginRatio is the outer frame's
         * share of the width, and insetRatio and innerInsetRatio are the outer and inner frames'
         * share of the height.
         */
        private const val wideMarginRatio = 0.6
        private const val insetRatio = 0.6
        private const val narrowMarginRatio = 0.8
        private const val innerInsetRatio = 0.6
    }

    /**
     * Setting this clears invalidated, so updateRoll may again issue its single redraw for an
     * unchanged roll.
     */
    var drawGuidelines: Boolean = true
        set(value) {
            invalidated = false
            field = value
        }

    var showInnerGuideline: Boolean = true
    private lateinit var orientationSource: OrientationSource
    /**
     * True once an unchanged roll has already triggered its one redraw while guidelines are off.
     */
    private var invalidated: Boolean = false

    private var okColor: Int = 0
    private var warnColor: Int = 0
    private var errorColor: Int = 0
    private var lineColor: Int = 0

    private var tiltPaint: Paint = Paint()
    private var guidePaint: Paint = Paint()
    private var clearPaint: Paint = Paint()

    /**
     * Last rounded roll seen by updateRoll; starting at -1 makes the first reading count as a
     * change unless it is exactly -1.
     */
    private var lastRoll: Float = -1f

    /**
     * Frame edges in view pixels, written by onLayout and read by onDraw and drawGuideFrames; all
     * stay 0 until the first layout.
     */
    private var outerLeft: Float = 0f
    private var outerRight: Float = 0f
    private var outerTop: Float = 0f
    private var outerBottom: Float = 0f
    private var innerLeft: Float = 0f
    private var innerRight: Float = 0f
    private var innerTop: Float = 0f
    private var innerBottom: Float = 0f

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs, defStyle)
    }

    /**
     * Rounds to two decimals through an integer, e.g. 0.12345 → 12.345 → 12 → 0.12, so changes
     * smaller than about 0.005 do not count as a new roll.
     */
    private fun roundToHundredths(value: Float): Float {
        val valInt = (value * 100).roundToInt()
        return valInt / 100f
    }

    // Redraws when the rounded roll changes; with guidelines off, an unchanged roll redraws only once.
    private fun updateRoll() {
        // The raw roll is rounded before any conversion, so the comparison is in the source's own
        // units, which onDraw treats as radians.
        val currentRoll = roundToHundredths(orientationSource.roll)
        if (lastRoll != currentRoll) {
            lastRoll = currentRoll
        } else {
            if (drawGuidelines || invalidated)
                return
            invalidated = true
        }
        invalidate()
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // Every constructor funnels here, so each view owns one source whose listener routes
        // sensor updates into updateRoll.
        orientationSource = OrientationSource()
        orientationSource.attachListener(object : OrientationSource.Listener {
            override fun onSensorChanged() {
                updateRoll()
            }
        })

        okColor = Color.GREEN
        warnColor = Color.YELLOW
        // The error color follows the theme's colorError attribute; the other colors are fixed.
        errorColor = context.getThemeColor(R.attr.colorError)
        lineColor = Color.WHITE

        val strokeWidth =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)

        val textdrawer = tiltPaint
        textdrawer.isAntiAlias = true
        textdrawer.strokeWidth = strokeWidth
        textdrawer.color = okColor
        textdrawer.style = Paint.Style.FILL
        textdrawer.strokeJoin = Paint.Join.ROUND
        textdrawer.strokeCap = Paint.Cap.ROUND
        // 153 of 255 gives the tilt fill about 60% opacity.
        textdrawer.alpha = 153

        val guider = guidePaint
        guider.isAntiAlias = true
        guider.strokeWidth = strokeWidth
        guider.color = lineColor
        guider.style = Paint.Style.STROKE
        guider.strokeJoin = Paint.Join.ROUND
        guider.strokeCap = Paint.Cap.ROUND

        // Cuts the outer frame area out of the tilted fill
        val clearer = clearPaint
        clearer.isAntiAlias = true
        clearer.strokeWidth = strokeWidth
        clearer.color = Color.BLACK
        clearer.style = Paint.Style.FILL
        clearer.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

        // A hardware layer gives the view its own offscreen buffer, so the DST_OUT clear in onDraw
        // erases only this view's pixels rather than punching through whatever lies beneath it.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    private fun drawGuideFrames(canvas: Canvas) {
        canvas.drawRect(outerLeft, outerTop, outerRight, outerBottom, guidePaint)
        if (showInnerGuideline) {
            canvas.drawRect(innerLeft, innerTop, innerRight, innerBottom, guidePaint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // onDetachedFromWindow releases the source, so a reattached view needs a fresh one; a
        // source that still reports valid data is kept.
        if (!orientationSource.validData()) {
            // The listener is removed before release so the old source stops calling updateRoll.
            orientationSource.attachListener(null)
            orientationSource.release()
            orientationSource = OrientationSource()
            orientationSource.attachListener(object : OrientationSource.Listener {
                override fun onSensorChanged() {
                    updateRoll()
                }
            })
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        orientationSource.attachListener(null)
        orientationSource.release()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawGuidelines) {
            if (orientationSource.validData()) {
                val landscape =
                    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                // Radians to degrees. In landscape the roll is shifted 90° toward zero, e.g. 93°
                // becomes 3° and -88° becomes 2°, so a level device reads near 0 in either
                // orientation.
                var roll: Float = orientationSource.roll * 180f / Math.PI.toFloat()
                if (landscape)
                    roll += if (roll < 0) 90f else -90f
                val magnitude = abs(roll)
                if (magnitude > minTilt) {
                    // With |roll| = 3 the fill is warnColor; exactly 2.0 is also warnColor,
                    // because every check uses strict less-than.
                    tiltPaint.color =
                        if (magnitude < warnTilt) okColor else if (magnitude < errorTilt) warnColor else errorColor
                    // Assigning the color also replaces the alpha, so the 60% opacity must be
                    // reapplied after each color change.
                    tiltPaint.alpha = 153
                    canvas.save()
                    // Rotation is about the view center and is restored afterwards, so the
                    // clearing rectangle and guide frames stay axis-aligned.
                    canvas.rotate(roll, (width / 2).toFloat(), (height / 2).toFloat())
                    canvas.drawRect(outerLeft, outerTop, outerRight, outerBottom, tiltPaint)
                    canvas.restore()
                    // DST_OUT erases the fill inside the unrotated outer frame, leaving only the
                    // corners of the tilted rectangle that stick out past it.
                    canvas.drawRect(outerLeft, outerTop, outerRight, outerBottom, clearPaint)
                }
            }

            // Frames are stroked even when orientation data is invalid or the tilt is within
            // minTilt.
            drawGuideFrames(canvas)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Near-square views get a wider outer frame
        var wRatio: Double = wideMarginRatio
        // A width-to-height ratio below 1.4 picks the 0.8 share; e.g. 1000x500 (ratio 2.0) keeps
        // 0.6.
        if ((width * 1.0 / height) < 1.4) {
            wRatio = narrowMarginRatio
        }

        // For 1000x500 with 0.6: outerLeft 200, outerRight 800, outerTop 100, outerBottom 400.
        outerLeft = (width * (1 - wRatio) / 2).toFloat()
        outerRight = (width - outerLeft).toFloat()

        outerTop = (height * (1 - insetRatio) / 2).toFloat()
        outerBottom = (height - outerTop).toFloat()

        // The inner margin adds a quarter of the width share to the outer margin: 0.2 + 0.15 =
        // 0.35, giving innerLeft 350 and innerRight 650 at width 1000.
        val padding = wRatio / 4
        val innerHorizontalMargin = (1 - wRatio) / 2 + padding
        innerLeft = (width * innerHorizontalMargin).toFloat()

        innerRight = (width - innerLeft).toFloat()

        // innerInsetRatio equals insetRatio, so the inner frame shares the outer frame's top and
        // bottom edges.
        innerTop = (height * (1 - innerInsetRatio) / 2).toFloat()
        innerBottom = (height - innerTop).toFloat()
    }
}
