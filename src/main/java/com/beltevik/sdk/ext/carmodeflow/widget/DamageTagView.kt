/*
 * Draws a guide drawable scaled to fit while keeping its aspect ratio, puts a warning marker on
 * each mapped location that has damages and an overlay on the selected location, and turns touches
 * into selections. onLayout computes the centered content rectangle and the marker size. onDraw
 * and onTouchEvent both use these values to turn each location's relative center into the same
 * pixel square. Setting locationMap reloads the guide drawable and re-runs the damages setter, so
 * damage keys are matched against the new map's locations.
 */
package com.beltevik.sdk.ext.carmodeflow.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.appcompat.content.res.AppCompatResources

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.DamageLocation
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.DamageLocationMap
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.SedanLocationMap
import com.beltevik.sdk.ext.utils.dpToPixel

/**
 * View that shows damage locations on a guide drawable and handles their selection.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class DamageTagView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

  private companion object {
    @Deprecated("Legacy set of tags will be removed in future versions")
    const val LEGACY_ENABLED = false
  }

  private var touchPoint: PointF? = null

  /**
   * Selected location that is highlighted by a selection overlay.
   */
  internal var selectedDamageLocation: DamageLocation? = null
    set(value) {
      field = value
      // Redraws so the overlay follows the change; this setter never calls the listener, unlike
      // selectDamageLocation and touch selection.
      invalidate()
    }

  /**
   * Allow selecting a [DamageLocation] by touching its tag.
   */
  var allowSelection = false
    set(value) {
      field = value
      // Turning selection off clears the current selection, while turning it on keeps whatever was
      // selected.
      if (!value) {
        selectedDamageLocation = null
        invalidate()
      }
    }

  /**
   * Notify the listener if a location was selected.
   */
  internal var locationSelectedListener: ((location: DamageLocation) -> Unit)? = null

  /**
   * These stay null if loading fails; every draw call uses ?. so a missing drawable is simply not
   * drawn.
   */
  private var baseDrawable: Drawable? = null
  private var warningDrawable: Drawable? = null
  private var selectionDrawable: Drawable? = null

  /**
   * Content rectangle in view pixels, set by onLayout; the offsets center it inside the view.
   */
  private var offsetX = 0
  private var offsetY = 0
  private var contentWidth = 0
  private var contentHeight = 0

  private var paint = Paint()
  /**
   * Side of each square tag in pixels; it stays 1 until the first onLayout.
   */
  private var markerSize = 1
  private var textSize = 1

  /**
   * Damage map configuration. Setting this, will change the base drawable.
   */
  internal var locationMap: DamageLocationMap = SedanLocationMap()
    set(value) {
      field = value
      baseDrawable = AppCompatResources.getDrawable(context, value.guideDrawable)
      // Re-runs the damages setter so keys map to the new map's locations; without it, markers
      // would stay tied to the old map.
      damages = damages
      invalidate()
    }

  private var locationDamages: Map<DamageLocation, Int> = LinkedHashMap()

  /**
   * Amount of damages per location key. Each known location gets a warning symbol, with a label
   * showing the amount when it is more than one.
   */
  internal var damages: Map<String, Int> = emptyMap()
    set(value) {
      // Keys with no matching location are left out of locationDamages but kept in the field; the
      // first location with a matching key wins. The LinkedHashMap keeps the input order, which is
      // the drawing order.
      val locationDamages = LinkedHashMap<DamageLocation, Int>()
      value.forEach {
        locationMap.locations.find { habitat ->
          habitat.key == it.key
        }?.let { location ->
          locationDamages[location] = it.value
        }
      }
      this.locationDamages = locationDamages
      field = value
      invalidate()
    }

  init {
    baseDrawable = AppCompatResources.getDrawable(context, locationMap.guideDrawable)
    warningDrawable =
      AppCompatResources.getDrawable(context, R.drawable.fyu_ico_warning)
    selectionDrawable =
      AppCompatResources.getDrawable(context, R.drawable.fyu_ico_selection)
    // Width and height are still 0 before layout, so onLayout supplies the real content size.
    contentWidth = width
    contentHeight = height
    textSize = dpToPixel(14)
    paint.isAntiAlias = true
    paint.style = Paint.Style.FILL
    paint.color = Color.BLACK
    paint.textSize = textSize.toFloat()
  }

  /**
   * Select the location instead of waiting for the user.
   */
  @VisibleForTesting
  fun selectDamageLocation(location: DamageLocation?) {
    selectedDamageLocation = location
    if (location != null) {
      // A null location clears the selection without notifying the listener.
      locationSelectedListener?.invoke(location)
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Bounds are set on every draw because onLayout can move or resize the content rectangle.
    baseDrawable?.setBounds(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight)
    baseDrawable?.draw(canvas)

    // Draws the drawable in a markerSize square whose top-left is the given point. If amount is
    // above 1, it writes the count to the right, with the baseline at marker middle plus half the
    // text height. For example, y=100, size 40 and text height 20 give a baseline at 130. The
    // default amount of 0 leaves the selection overlay without a label.
    fun drawMarker(locationX: Int, locationY: Int, drawable: Drawable?, amount: Int = 0) {
      drawable?.setBounds(locationX, locationY, locationX + markerSize, locationY + markerSize)
      drawable?.draw(canvas)
      if (amount > 1) {
        val text = amount.toString()
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        canvas.drawText(
          text, (locationX + markerSize).toFloat(), (locationY + markerSize / 2 + rect.height() / 2)
            .toFloat(), paint
        )
      }
    }

    // Tag center is offset plus relative center times content size, minus half the marker. For
    // example, offsetX 50, center 0.5, width 400 and marker 40 give a left edge of 230.
    locationDamages.forEach { (location, damages) ->
      drawMarker(
        (offsetX + location.readCenterX() * contentWidth - markerSize / 2).toInt(),
        (offsetY + location.readCenterY() * contentHeight - markerSize / 2).toInt(),
        warningDrawable,
        damages
      )
    }
    // The selection is drawn after the warnings so it sits on top of them.
    selectedDamageLocation?.let { location ->
      drawMarker(
        (offsetX + location.readCenterX() * contentWidth - markerSize / 2).toInt(),
        (offsetY + location.readCenterY() * contentHeight - markerSize / 2).toInt(),
        selectionDrawable
      )
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    val measuredWidth = right - left
    val measuredHeight = bottom - top
    val scanAspectRatio: Float = measuredWidth.toFloat() / measuredHeight.toFloat()

    // For a 1000x500 view (ratio 2.0) and a guide ratio of 1.5, the view is wider than the guide.
    // So content is 750x500, offsetX is 125 and offsetY is 0; otherwise the content fills the
    // width instead.
    if (scanAspectRatio > locationMap.guideRatio) {
      contentWidth = (measuredHeight * locationMap.guideRatio).toInt()
      contentHeight = measuredHeight
    } else {
      contentWidth = measuredWidth
      contentHeight = (measuredWidth / locationMap.guideRatio).toInt()
    }
    // Tag size scales with content height through the map's tagSize fraction.
    markerSize = (contentHeight * locationMap.tagSize).toInt()
    offsetX = (measuredWidth - contentWidth) / 2
    offsetY = (measuredHeight - contentHeight) / 2
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    if (event != null) {
      // Reacts only to ACTION_DOWN, and only while selection is allowed.
      if (event.action == 0 && allowSelection) {
        // Hit-tests the same squares that onDraw uses, across every location in the map, damaged
        // or not. The first location in list order that contains the touch wins, and a miss keeps
        // the current selection.
        val selectedLocation =
          locationMap.locations.find { location: DamageLocation ->
            val left: Int =
              (offsetX + location.readCenterX() * contentWidth - markerSize / 2).toInt()
            val top: Int =
              (offsetY + location.readCenterY() * contentHeight - markerSize / 2).toInt()
            val region = Rect(left, top, left + markerSize, top + markerSize)
            region.contains(event.x.toInt(), event.y.toInt())
          }
        if (selectedLocation != null) {
          this.selectedDamageLocation = selectedLocation
          invalidate()
          locationSelectedListener?.invoke(selectedLocation)
        }
      }
    }
    return super.onTouchEvent(event)
  }

}
