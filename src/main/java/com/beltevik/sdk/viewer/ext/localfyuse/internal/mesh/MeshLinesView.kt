/*
 * Draws a set of line segments, each as a faint white stroke with a soft dot in the mesh color at
 * both ends. The list of lines persists between frames until clear() is called. Callers clear the
 * list, add lines and then invalidate the view to get them drawn.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal.mesh

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.ext.localfyuse.R
import com.beltevik.sdk.viewer.internal.util.dpToPx

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class MeshLinesView(context: Context) : View(context) {

    /**
     * Mesh color
     */
    var meshColor: Int = 0
        set(value) {
            // Forwarding to paintPt makes the endpoint dots follow the new color; Paint.setColor
            // also replaces the paint's alpha with the color's own alpha.
            field = value
            paintPt.color = value
        }

    class Line(var startX: Float, var startY: Float, var stopX: Float, var stopY: Float)

    var paintLine : Paint = Paint()
    var paintPt : Paint = Paint()
    var circleRadius: Float

    var lines: ArrayList<Line> = ArrayList()

    init {
        meshColor = context.getColor(R.color.fyuse_tint_color)
        paintLine.isAntiAlias = true

        val strokeWidth = dpToPx(context, 2).toFloat()
        val maskRadius = dpToPx(context, 15).toFloat()
        circleRadius = dpToPx(context, 4).toFloat()
        val blurRadius = dpToPx(context, 1).toFloat()
        paintLine.strokeWidth = strokeWidth
        paintLine.color = Color.WHITE
        paintLine.style = Paint.Style.STROKE
        paintLine.strokeJoin = Paint.Join.ROUND
        paintLine.strokeCap = Paint.Cap.ROUND
        // Alpha 75 of 255 makes the stroke roughly 30% opaque; it is set after color because
        // setting a color resets alpha.
        paintLine.alpha = 75

        paintPt.isAntiAlias = true
        paintPt.strokeWidth = maskRadius
        paintPt.color = meshColor
        paintPt.style = Paint.Style.FILL
        paintPt.strokeJoin = Paint.Join.ROUND
        paintPt.strokeCap = Paint.Cap.ROUND
        // The 1dp blur softens only the edges of the endpoint dots; the lines keep hard edges.
        paintPt.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
        paintPt.alpha = 75
    }

    fun clear() {
        lines.clear()
    }

    /**
     * Only appends to the list; nothing is redrawn until the caller invalidates.
     */
    fun addLine(x0: Float, y0: Float, x1: Float, y1: Float) {
        lines.add(Line(x0, y0, x1, y1))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A vertex shared by several lines gets a dot per line, and the translucent dots stack
        // into a more opaque spot.
        for (line in lines) {
            canvas.drawLine(line.startX, line.startY, line.stopX, line.stopY, paintLine)
            canvas.drawCircle(line.startX, line.startY, circleRadius, paintPt)
            canvas.drawCircle(line.stopX, line.stopY, circleRadius, paintPt)
        }
    }
}
