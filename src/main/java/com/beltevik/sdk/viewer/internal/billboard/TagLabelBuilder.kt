/*
 * Draws a tag's label, either its text or its attached bitmap, into an ARGB bitmap and uploads it
 * to a Texture2D. The content is measured, padded, and rounded up to a multiple of eight per axis.
 * It is then centred by the computed margin over a filled background, or over a bubble whose
 * pointer sits above the body. textureSize reports the same dimensions without drawing and caches
 * them until the tag's lastModified passes its last computation. renderTexture also sets
 * anchorPoint, and the builder methods change settings in place and return the builder for
 * chaining.
 */
package com.beltevik.sdk.viewer.internal.billboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.os.Build

import androidx.annotation.RestrictTo

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.opengl.Texture2D
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class TagLabelBuilder(protected var tracker: Tag2DTracker, var labelText: String) {

    /**
     * nanoTime of the last size computation; it starts at 0, so the first read recomputes as long
     * as the tag's lastModified is positive.
     */
    private var lastUpdateNanos: Long = 0
    /**
     * textureSize returns this array itself, so callers hold the live array and see later
     * recomputations.
     */
    private val cachedSize = intArrayOf(0, 0)

    /**
     * Pixel size including the pointer when it is enabled, which matches the bitmap renderTexture
     * builds for the same tag.
     */
    val textureSize: IntArray
        get() {
            if (tracker.tag().lastModified() > lastUpdateNanos) {
                if (tracker.tag().usesBitmap()) {
                    computeTagBitmapRect(cachedSize, null)
                } else {
                    val paint = Paint()
                    paint.setTextSize(tracker.tag().textSize())
                    paint.setAntiAlias(true)
                    measureText(labelText, paint, cachedSize, null)
                }
                if (pointerEnabled) {
                    cachedSize[1] += pointerHeight
                }
                lastUpdateNanos = System.nanoTime()
            }
            return cachedSize
        }

    /**
     * Pointer triangle size in pixels; the height sits above the body in the bitmap and is added
     * to textureSize.
     */
    private var pointerHeight = 16
    private var pointerWidth = 14

    protected var cachedTexture: Texture2D? = null

    /**
     * Top centre of the last rendered bitmap, (width/2, 0); null until renderTexture has run.
     */
    var anchorPoint: Point? = null
        protected set

    /**
     * Padding on each side of the content, applied before rounding up to a multiple of eight.
     */
    protected var horizontalPadding = 12
    protected var verticalPadding = 8

    protected var cornerRadius = 5.0f

    private var pointerEnabled = true
    private var backgroundEnabled = true

    /**
     * Returns the bounds of the tag bitmap and fills in the padded texture size and the margin.
     * Returns an empty Rect if the bitmap is null.
     */
    private fun computeTagBitmapRect(textureSize: IntArray?, margin: IntArray?): Rect {
        val bitmap = tracker.tag().bitmap()
        if (bitmap == null) {
            DLog.e(LOG_TAG, "tag bitmap was null, could not compute padded bitmap size")
            return Rect(0, 0, 0, 0)
        } else {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val paddedWidth = bitmapWidth + horizontalPadding * 2
            val paddedHeight = bitmapHeight + verticalPadding * 2
            val bitmapRect = Rect(0, 0, bitmap.width, bitmap.height)
            val horizontalMod = paddedWidth % 8
            val verticalMod = paddedHeight % 8
            val horizontal = paddedWidth + (8 - horizontalMod)
            val vertical = paddedHeight + (8 - verticalMod)
            // if we don't need it, it will be null
            if (margin != null) {
                margin[0] = (horizontal - bitmapWidth) / 2
                margin[1] = (vertical - bitmapHeight) / 2
            }

            if (textureSize != null) {
                textureSize[0] = horizontal
                textureSize[1] = vertical
            }
            return bitmapRect
        }
    }


    /**
     * Fills a rectangle inset one pixel on every side, using the tag colour's RGB and
     * backgroundAlpha times 255 as alpha. The float-coordinate drawRoundRect exists from API 21,
     * so older devices get square corners.
     */
    private fun drawBackground(canvas: Canvas, tag: Tag2, textSize: IntArray) {
        if (backgroundEnabled) {
            val paint = Paint()
            paint.setAntiAlias(true)
            val color = tag.backgroundColor()
            paint.setARGB((tag.backgroundAlpha() * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
            paint.setStyle(Paint.Style.FILL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(1f, 1f, (textSize[0] - 1).toFloat(), (textSize[1] - 1).toFloat(), cornerRadius, cornerRadius, paint)
            } else {
                canvas.drawRect(1f, 1f, (textSize[0] - 1).toFloat(), (textSize[1] - 1).toFloat(), paint)
            }
        }
    }

    /**
     * Draws the body from y = pointerHeight down to the content height plus pointerHeight, then a
     * triangle whose apex touches y = 0 at the centre; for a 128 px body the base runs from x = 57
     * to 71. With the background disabled, the pointer is not drawn either.
     */
    private fun drawBubble(canvas: Canvas, tag: Tag2, textSize: IntArray) {
        if (backgroundEnabled) {
            val paint = Paint()
            paint.setAntiAlias(true)
            val color = tag.backgroundColor()
            paint.setARGB((tag.backgroundAlpha() * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
            paint.setStyle(Paint.Style.FILL)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(0f, pointerHeight.toFloat(), (textSize[0] - 1).toFloat(), (textSize[1] + pointerHeight - 1).toFloat(), cornerRadius, cornerRadius, paint)
            } else {
                canvas.drawRect(0f, pointerHeight.toFloat(), (textSize[0] - 1).toFloat(), (textSize[1] + pointerHeight - 1).toFloat(), paint)
            }

            val path = Path()
            path.moveTo((textSize[0] - pointerWidth) / 2f, pointerHeight.toFloat())
            path.lineTo(textSize[0] / 2f, 0f)
            path.lineTo((textSize[0] + pointerWidth) / 2f, pointerHeight.toFloat())
            path.moveTo((textSize[0] - pointerWidth) / 2f, pointerHeight.toFloat())
            path.close()
            canvas.drawPath(path, paint)
        }
    }


    /**
     * Measures the label text and fills in the padded texture size and the margin.
     * @return the text bounds
     */
    protected open fun measureText(labelText: String, paint: Paint, textureSize: IntArray?, margin: IntArray?): Rect {
        val rect = Rect()
        // getTextBounds measures relative to a baseline at the origin, so top is usually negative;
        // callers draw at margin minus left and top to put the ink's corner at the margin.
        paint.getTextBounds(labelText, 0, labelText.length, rect)
        val paddedWidth = rect.width() + horizontalPadding * 2
        val paddedHeight = rect.height() + verticalPadding * 2
        val horizontalMod = paddedWidth % 8
        val verticalMod = paddedHeight % 8
        // The rounding always adds 1 to 8 pixels: empty text pads 0x0 to 24x16 and then becomes
        // 32x24.
        val horizontal = paddedWidth + (8 - horizontalMod)
        val vertical = paddedHeight + (8 - verticalMod)
        // if we don't need it, it will be null
        if (margin != null) {
            margin[0] = (horizontal - rect.width()) / 2
            margin[1] = (vertical - rect.height()) / 2
        }
        if (textureSize != null) {
            textureSize[0] = horizontal
            textureSize[1] = vertical
        }
        return rect
    }

    /**
     * Here textureSize holds the body size without the pointer. In pointer mode the bitmap is
     * pointerHeight taller, and the content is drawn that much lower so the bubble's pointer fits
     * above it.
     */
    fun renderTexture(tag: Tag2, texture: Texture2D?): Texture2D {
        // padded texture size and margin, filled in by the measuring calls
        val textureSize = intArrayOf(0, 0)
        val margin = intArrayOf(0, 0)
        val t = texture ?: Texture2D()
        val paint = Paint()
        paint.setTextSize(tag.textSize())
        paint.setColor(tag.textColor())
        paint.setAntiAlias(true)
        val rect: Rect
        val bitmap: Bitmap
        val canvas: Canvas
        val isBitmapDrawn = tag.usesBitmap()
        if (isBitmapDrawn) {
            rect = computeTagBitmapRect(textureSize, margin)
            // With no tag bitmap the size stays zero; fall back to the padded size of empty content.
            if (textureSize[0] == 0) {
                measureText("", paint, textureSize, margin)
            }
        } else {
            rect = measureText(labelText, paint, textureSize, margin)
        }
        if (pointerEnabled) {
            bitmap = Bitmap.createBitmap(textureSize[0], textureSize[1] + pointerHeight, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            drawBubble(canvas, tag, textureSize)
            if (isBitmapDrawn) {
                if (tag.bitmap() != null) {
                    val bitmapToDraw = tag.bitmap() as Bitmap
                    // For a bitmap, rect.left and rect.top are 0, so its corner lands at the
                    // margin, moved down by pointerHeight.
                    canvas.drawBitmap(bitmapToDraw, (margin[0] - rect.left).toFloat(), (pointerHeight + margin[1] - rect.top).toFloat(), paint)
                }
            } else {
                canvas.drawText(labelText, (margin[0] - rect.left).toFloat(), (pointerHeight + margin[1] - rect.top).toFloat(), paint)
            }
        } else {
            bitmap = Bitmap.createBitmap(textureSize[0], textureSize[1], Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            drawBackground(canvas, tag, textureSize)
            if (isBitmapDrawn) {
                val bitmapToDraw = tag.bitmap()
                if (bitmapToDraw != null) {
                    canvas.drawBitmap(bitmapToDraw, (margin[0] - rect.left).toFloat(), (margin[1] - rect.top).toFloat(), paint)
                } else {
                    DLog.e(LOG_TAG, "tag bitmap was null, could not draw bitmap")
                }
            } else {
                canvas.drawText(labelText, (margin[0] - rect.left).toFloat(), (margin[1] - rect.top).toFloat(), paint)
            }
        }
        // The bitmap is recycled right after the upload and is not used again here.
        t.uploadBitmap(bitmap)
        // The anchor sits where the pointer apex is when the pointer is enabled; BillboardOverlay
        // turns it into an offset of (0, -1) quad units.
        this.anchorPoint = Point(bitmap.width / 2, 0)
        bitmap.recycle()
        return t
    }

    /**
     * These settings apply to the next renderTexture. The cached textureSize keeps its old value
     * until the tag itself is modified.
     */
    fun withCornerRadius(round: Float): TagLabelBuilder {
        this.cornerRadius = round
        return this
    }

    fun withHorizontalPadding(padding: Int): TagLabelBuilder {
        this.horizontalPadding = padding
        return this
    }

    fun withVerticalPadding(padding: Int): TagLabelBuilder {
        this.verticalPadding = padding
        return this
    }

    fun disableBackground(): TagLabelBuilder {
        this.backgroundEnabled = false
        return this
    }

    fun disablePointer(): TagLabelBuilder {
        this.pointerEnabled = false
        return this
    }

    fun enablePointer(): TagLabelBuilder {
        this.pointerEnabled = true
        return this
    }

    private companion object {
        @Deprecated("")
        private val LOG_TAG = "BillboardGen"
    }

}
