/*
 * Draws a level overlay: a faint grid with a center cross, plus a roll indicator and a pitch
 * indicator driven by an OrientationSource. Sensor callbacks round roll and both pitch values to
 * hundredths and call invalidate only when those values change, or once while alignment is off.
 * onDraw then reads the source directly. Line geometry is rebuilt on every layout, so it matches
 * the current size. The source is released on detach and replaced on the next attach, which reuses
 * the same listener.
 */
package com.beltevik.sdk.ext.ui.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.ui.R
import com.beltevik.sdk.ext.utils.OrientationSource
import com.beltevik.sdk.ext.utils.getThemeColor
import kotlin.math.abs
import kotlin.math.roundToInt

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class AlignmentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    companion object {
        /**
         * Number of grid divisions along each axis.
         */
        private const val NUM_LINES = 6
        /**
         * Tolerance in degrees: a roll within it counts as level, and a pitch within it of 90
         * degrees hides the pitch line.
         */
        private const val OFFSET_ANGLE = 1.2f
    }

    private var orientationSource = OrientationSource()
    private lateinit var sensorListener: OrientationSource.Listener
    /**
     * Set on detach so that onAttachedToWindow builds a fresh source instead of reusing the
     * released one.
     */
    private var sourceReleased = false
    private val paintCenterLine = Paint()
    private val paintLine = Paint()
    private val paintLevelRoll = Paint()
    private val paintLevelPitch = Paint()
    private val paintLevelEven = Paint()

    private val centerLines = mutableListOf<Line>()
    private val gridLines = mutableListOf<Line>()
    private val levelRollLines = mutableListOf<Line>()
    /**
     * Lets one extra redraw through while alignment is off and the readings have stopped changing.
     * The enableAlignment setter resets it, so a toggle gets one more frame.
     */
    private var didLastDraw = false
    private var squareSize = 0

    var enableAlignment: Boolean = true
        set(value) {
            didLastDraw = false
            field = value
        }

    /**
     * Hold the last rounded readings that the sensor callback compares against; -1 is only a
     * starting value before any reading arrives.
     */
    private var lastRoll = -1f
    private var lastPitchShort = -1f
    private var lastPitchLong = -1f

    private var lineColor = 0
    private var levelRollColor = 0
    private var levelPitchColor = 0

    private class Line(
        internal var startX: Float,
        internal var startY: Float,
        internal var stopX: Float,
        internal var stopY: Float
    )

    /**
     * Rebuilds all line lists from the current width and height, with squareSize set to one sixth
     * of the width. Grid lines are placed in mirrored pairs, stepping outward from the center by
     * one cell and stopping before the edge. For a 600x1200 view, verticals land at 400, 200, 500
     * and 100, and horizontals at 800, 400, 1000 and 200.
     */
    private fun initLines() {
        val width = width
        val height = height
        squareSize = width / NUM_LINES
        val squareSizeY: Int = height / NUM_LINES
        centerLines.clear()
        centerLines.add(Line(0.0f, (height / 2.0f), width.toFloat(), (height / 2.0f)))
        centerLines.add(Line((width / 2.0f), 0.0f, (width / 2.0f), height.toFloat()))
        gridLines.clear()
        var x = width / 2 + squareSize
        while (x < width) {
            gridLines.add(Line(x.toFloat(), 0.0f, x.toFloat(), height.toFloat()))
            gridLines.add(Line((width - x).toFloat(), 0.0f, (width - x).toFloat(), height.toFloat()))
            x += squareSize
        }
        var y = height / 2 + squareSizeY
        while (y < height) {
            gridLines.add(Line(0f, y.toFloat(), width.toFloat(), y.toFloat()))
            gridLines.add(Line(0f, (height - y).toFloat(), width.toFloat(), (height - y).toFloat()))
            y += squareSizeY
        }
        levelRollLines.clear()
        /**
         * Each roll segment runs from two cells to one cell out from center, leaving a two-cell
         * gap in the middle. With width 600 they cover 100..200 and 400..500 at height/2.
         */
        levelRollLines.add(Line(
            (width / 2 - squareSize - squareSize).toFloat(),
            (height / 2).toFloat(),
            (width / 2 - squareSize).toFloat(),
            (height / 2).toFloat()
        ))
        levelRollLines.add(Line(
            (width / 2 + squareSize + squareSize).toFloat(),
            (height / 2).toFloat(),
            (width / 2 + squareSize).toFloat(),
            (height / 2).toFloat()
        ))
    }

    init {
        sensorListener = object : OrientationSource.Listener {
            override fun onSensorChanged() {
                // rounding makes it more stable
                val newRoll = round(orientationSource.roll)
                val newPitchShort = round(orientationSource.pitchShort)
                val newPitchLong = round(orientationSource.pitchLong)
                // Comparing rounded values filters out jitter. A NaN reading never equals itself,
                // so it always counts as changed.
                if (lastRoll == newRoll && lastPitchShort == newPitchShort && lastPitchLong == newPitchLong) {
                    // With alignment on, unchanged readings skip the redraw. With it off, one
                    // redraw is let through so the view settles into its even state.
                    if (enableAlignment || didLastDraw) {
                        return
                    } else {
                        didLastDraw = true
                    }
                } else {
                    lastRoll = newRoll
                    lastPitchShort = newPitchShort
                    lastPitchLong = newPitchLong
                }
                invalidate()
            }
        }
        orientationSource.attachListener(sensorListener)
        lineColor = context.getThemeColor(R.attr.colorPrimary)
        levelRollColor = context.getThemeColor(R.attr.colorError)
        levelPitchColor = context.getThemeColor(R.attr.colorInfo)
        val grid = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics
        )
        val level = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics
        )
        paintCenterLine.isAntiAlias = true
        paintCenterLine.strokeWidth = grid
        paintCenterLine.color = lineColor
        paintCenterLine.style = Paint.Style.STROKE
        paintCenterLine.strokeJoin = Paint.Join.ROUND
        paintCenterLine.strokeCap = Paint.Cap.ROUND
        // toInt truncates, so 0.5 gives alpha 127, 0.1 gives 25 and 0.75 gives 191.
        paintCenterLine.alpha = 0.5f.times(255).toInt()
        paintLine.isAntiAlias = true
        paintLine.strokeWidth = grid
        paintLine.color = lineColor
        paintLine.style = Paint.Style.STROKE
        paintLine.strokeJoin = Paint.Join.ROUND
        paintLine.strokeCap = Paint.Cap.ROUND
        paintLine.alpha = 0.1f.times(255).toInt()
        paintLevelEven.isAntiAlias = true
        paintLevelEven.strokeWidth = level
        paintLevelEven.color = lineColor
        paintLevelEven.style = Paint.Style.STROKE
        paintLevelEven.strokeJoin = Paint.Join.ROUND
        paintLevelEven.strokeCap = Paint.Cap.ROUND
        paintLevelEven.alpha = 0.5f.times(255).toInt()
        paintLevelRoll.isAntiAlias = true
        paintLevelRoll.strokeWidth = level
        paintLevelRoll.color = levelRollColor
        paintLevelRoll.style = Paint.Style.STROKE
        paintLevelRoll.strokeJoin = Paint.Join.ROUND
        paintLevelRoll.strokeCap = Paint.Cap.ROUND
        paintLevelRoll.alpha = 0.75f.times(255).toInt()
        paintLevelPitch.isAntiAlias = true
        paintLevelPitch.strokeWidth = level
        paintLevelPitch.color = levelPitchColor
        paintLevelPitch.style = Paint.Style.STROKE
        paintLevelPitch.strokeJoin = Paint.Join.ROUND
        paintLevelPitch.strokeCap = Paint.Cap.ROUND
        paintLevelPitch.alpha = 0.75f.times(255).toInt()
    }

    private fun paintLines(canvas: Canvas, lines: List<Line>?, paint: Paint) {
        lines?.forEach { line: Line ->
            canvas.drawLine(line.startX, line.startY, line.stopX, line.stopY, paint)
        }
    }

    private fun round(value: Float): Float {
        // round to two digits
        val hundredths = value * 100f
        // NaN is returned unchanged because roundToInt throws on NaN. Otherwise 0.12345 becomes
        // 12.345, rounds to 12 and returns 0.12.
        return if (hundredths.isNaN()) value else hundredths.roundToInt() / 100f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The source is replaced only after a detach has released it; the first attach keeps the
        // source created with the field.
        if (sourceReleased) {
            orientationSource = OrientationSource()
            orientationSource.attachListener(sensorListener)
            sourceReleased = false
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The listener is cleared and the source released together. sourceReleased then makes the
        // next attach build a new source.
        orientationSource.attachListener(null)
        orientationSource.release()
        sourceReleased = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paintLines(canvas, centerLines, paintCenterLine)
        paintLines(canvas, gridLines, paintLine)
        // When alignment is off or the source reports invalid data, only the even roll segments
        // are drawn, and control falls through to the center segment below.
        if (!enableAlignment || !orientationSource.validData()) {
            paintLines(canvas, levelRollLines, paintLevelEven)
        } else {
            val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            // Roll arrives in radians. In landscape the angle is pulled 90 degrees toward zero, so
            // -90 becomes 0 and 95 becomes 5.
            var angle = (orientationSource.roll * 180.0f / Math.PI.toFloat())
            if (landscape) {
                if (angle < 0) {
                    angle += 90f
                } else {
                    angle -= 90f
                }
            }
            // The rotation is applied around the view center and undone by restore, so later lines
            // are not rotated.
            if (abs(angle) > OFFSET_ANGLE) {
                canvas.save()
                canvas.rotate(angle, (width / 2).toFloat(), (height / 2).toFloat())
                paintLines(canvas, levelRollLines, paintLevelRoll)
                canvas.restore()
            } else {
                // draw horizontal line in size of center square
                paintLines(canvas, levelRollLines, paintLevelEven)
            }
            // Landscape uses pitchLong and portrait uses pitchShort.
            val pitch = if (landscape) orientationSource.pitchLong else orientationSource.pitchShort
            val pitchAngle = abs(pitch * 180f / Math.PI.toFloat())
            // The pitch line is drawn only outside the band 90 ± OFFSET_ANGLE; NaN fails both
            // tests. Its y maps 0..180 degrees onto the full height, so 45 degrees on a 1200-pixel
            // view gives y = 300. Returning skips the center segment.
            if (pitchAngle >= 0 && pitchAngle < (90f - OFFSET_ANGLE) || pitchAngle > 90f + OFFSET_ANGLE && pitchAngle <= 180.0f) {
                val x1 = (width / 2 - squareSize).toFloat()
                val x2 = (width / 2 + squareSize).toFloat()
                val y = height * (pitchAngle / 180.0f)
                canvas.drawLine(x1, y, x2, y, paintLevelPitch)
                return
            }
        }
        // Reached when alignment is off, the data is invalid, or pitch is near 90 degrees. This
        // segment fills the gap between the roll segments, spanning one cell on either side of
        // center.
        canvas.drawLine(
            (width / 2 - squareSize).toFloat(),
            (height / 2).toFloat(),
            (width / 2 + squareSize).toFloat(),
            (height / 2).toFloat(),
            paintLevelEven
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Geometry is recomputed on every layout pass, since squareSize and all line positions
        // depend on the laid-out size.
        initLines()
    }
}
