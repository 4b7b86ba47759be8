package com.beltevik.sdk.ext.carmodeviewer.internal.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.annotation.ColorInt
import androidx.annotation.RestrictTo
import androidx.viewpager2.widget.ViewPager2
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.utils.getThemeColor
import java.security.InvalidParameterException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import proguard.KeepName

/**
 * A custom view showing which pager in a [ViewPager] is currently selected.
 * If there are more pages than visible dots, the dots scroll along with the selection.
 * To prevent sudden change if a dot fades in, it will also fade out the furthest away dot.
 *
 * The following attributes can specify the indicator's behaviour:
 *
 * - dotCount: The max dots to be displayed. Must be uneven, since a selected dot will always be in the center
 * - fadingDotCount: The amount of farthest dots to be faded in/out
 * - unselectedDotDiameter: The unselected dots' size
 * - unselectedDotColor: The unselected dots' color
 * - selectedDotDiameter: The selected dots' size
 * - selectedDotColor: The selected dots' color
 * - spacingBetweenDots: The spacing between two dots
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
internal class DotIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * The max dots to be displayed at a time. Must be an uneven number, since
     * the selected dot will be displayed in the middle.
     */
    var dotCount = DEFAULT_DOT_COUNT
        set(value) {
            // The selected dot sits in the center slot, which only exists for an odd count.
            if (value % 2 == 0) throw InvalidParameterException("Requires an uneven number")
            field = value
            // Cached dots depend on dotCount through the fade and the scroll offset, so they are
            // stale after this change.
            dotCache.clear()
            invalidate()
        }

    /**
     * The number of dots at the edges to be faded in or out
     */
    var fadingDotCount = DEFAULT_FADING_DOT_COUNT
        set(value) {
            field = value
            dotCache.clear()
            invalidate()
        }
    private var selectedDotDiameter =
        resources.getDimensionPixelSize(R.dimen.fyu_dot_indicator_selected)
    private var unselectedDotDiameter =
        resources.getDimensionPixelOffset(R.dimen.fyu_dot_indicator_unselected)
    private var dotSpacing = resources.getDimensionPixelOffset(R.dimen.fyu_dot_indicator_spacing)

    /** The paginated pager (set by user of this class) */
    private var pager: ViewPager2? = null

    /** The color for the not selected dots */
    @ColorInt
    var unselectedDotColor = context.getThemeColor(R.attr.colorOnBackground)
        set(value) {
            field = value
            dotCache.clear()
            invalidate()
        }

    /** The color for the selected dot */
    @ColorInt
    private var selectedDotColor = context.getThemeColor(R.attr.colorOnBackground)
        set(value) {
            field = value
            dotCache.clear()
            invalidate()
        }

    /** The reusable paint element (used to preserve allocations during [onDraw]) */
    private val paint = Paint()

    /** The selected [ViewPager] index */
    private var currentPage: Int = 0

    /** The deselected [ViewPager] index */
    private var previousPage = 0

    /** Defines the progress of the transition from the previous to the current page */
    private var progress = 1f

    /** The duration of the animation when a dot indicator switch occurs */
    var animationDuration = resources.getInteger(android.R.integer.config_mediumAnimTime)

    /** The current animator (kept so it can be cancelled when a new one starts) */
    private lateinit var animator: ValueAnimator

    /** An interpolator from 0 to 1 used for the offset of the dots */
    private val interpolator = AccelerateDecelerateInterpolator()

    /** Determines whether the view will be horizontal or vertical */
    private var vertical = false

    /** Stores the dot count (set manually or taken from the pager's adapter) */
    private var storedDotCount = 0

    /** The dots in their rest state, cached per selected position */
    private val dotCache = mutableMapOf<Int, List<Dot>>()

    /**
     * The amount of pagers the indicators displays.
     * This will be:
     *
     * - The [pager]'s page count if set
     * - The manually overridden dot count otherwise
     * - 0 if neither where set
     */
    var numberOfDots: Int
        get() {
            // Reading the count has a side effect: when the adapter's item count differs from the
            // stored one, it goes through the setter, which clears the cache and resizes the view.
            // onDraw reads it, so an adapter change is picked up on the next draw.
            val dots = pager?.adapter?.itemCount

            return if (dots != null && dots != storedDotCount) {
                numberOfDots = dots
                dots
            } else {
                storedDotCount
            }
        }
        set(value) {
            // Cached dot lists are sized by the old count, and getInterpolatedDots indexes one
            // list by the other's positions, so the cache must be cleared whenever the count
            // changes.
            storedDotCount = value
            dotCache.clear()
            updateLayoutParams()
        }

    init {
        // Without attributes the resource and theme defaults above stay in place.
        if (attrs != null) {
            val array = context.theme.obtainStyledAttributes(attrs, R.styleable.DotIndicator, 0, 0)

            // Read the attributes or use the defaults
            dotCount = array.getInteger(R.styleable.DotIndicator_dotCount, DEFAULT_DOT_COUNT)
            fadingDotCount =
                array.getInt(R.styleable.DotIndicator_fadingDotCount, DEFAULT_FADING_DOT_COUNT)
            unselectedDotDiameter = array.getDimensionPixelSize(
                R.styleable.DotIndicator_unselectedDotDiameter,
                unselectedDotDiameter
            )
            selectedDotDiameter = array.getDimensionPixelSize(
                R.styleable.DotIndicator_selectedDotDiameter,
                selectedDotDiameter
            )
            unselectedDotColor =
                array.getColor(R.styleable.DotIndicator_unselectedDotColor, unselectedDotColor)
            selectedDotColor =
                array.getColor(R.styleable.DotIndicator_selectedDotColor, selectedDotColor)
            dotSpacing = array.getDimensionPixelSize(
                R.styleable.DotIndicator_spacingBetweenDots,
                dotSpacing
            )

            array.recycle()
        }

        // Init the cached paint element
        paint.style = Paint.Style.FILL
        // Replaced for every dot in onDraw; only style and anti-aliasing persist.
        paint.color = unselectedDotColor
        paint.isAntiAlias = true
    }

    /** The listener catching every page change to invalidate the dot indicator */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // position is the page left of the offset. When it changes it becomes current, and
            // progress (1 - offset) reaches 1 as the scroll settles on it.
            if (position != currentPage) {
                previousPage = currentPage
                currentPage = position
            }

            progress = 1f - positionOffset
            invalidate() // Animation progress -> Invalidate to redraw
        }

        override fun onPageSelected(position: Int) = selectPage(position, false)
        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Allows fading in and -out of dots which are closer to the edge.
     *
     * @param activePos The selected [ViewPager] position.
     * @param index The dot index.
     */
    private fun getDotScale(activePos: Int, index: Int): Float {
        var scale = 1f

        // Worked example with dotCount 9 and fadingDotCount 3: centralDotIndex is 4 and fadePoint
        // is 1. With 20 pages, activePos 10 and index 13, direction is 0 and scaleIndex is 3, so
        // scale is 1 - (3 - 1) * 0.25 = 0.5, and index 15 gives scaleIndex 5, so scale 0.
        val centralDotIndex = (dotCount - 1) / 2
        val fadePoint = centralDotIndex - fadingDotCount
        val distance = activePos - index
        // Near the ends the selection cannot sit in the center, so this shift lowers scaleIndex
        // and fewer dots fade. With activePos 1 and index 6 it is -3, giving scaleIndex 5 - 3 = 2
        // and scale 0.75.
        val centeredActiveIndex = min(activePos - centralDotIndex, 0)
        val offsetActiveIndex = max(activePos + 1 + centralDotIndex - numberOfDots, 0)
        val direction = if (index < activePos) offsetActiveIndex else centeredActiveIndex
        val scaleIndex = abs(distance) - abs(direction)

        if (scaleIndex > centralDotIndex) {
            scale = 0f
        } else if (scaleIndex > fadePoint) {
            val factor = 1f / (fadingDotCount + 1)
            scale = 1f - (scaleIndex - fadePoint) * factor
        }

        return scale
    }

    /**
     * Blends two colors by an given amount.
     *
     * @param color1 The first color (full weight when [amount] is 1)
     * @param color2 The second color (full weight when [amount] is 0)
     * @param amount The color transition factor (1 = [color1]; 0 = [color2])
     */
    private fun blendColors(color1: Int, color2: Int, amount: Float): Int {
        // Each channel is a weighted mean, e.g. red 200 and 40 with amount 0.25 gives 50 + 30 =
        // 80; the mask keeps each channel within 0..255.
        return Color.argb(
            (Color.alpha(color1) * amount + Color.alpha(color2) * (1 - amount)).toInt() and 0xff,
            (Color.red(color1) * amount + Color.red(color2) * (1 - amount)).toInt() and 0xff,
            (Color.green(color1) * amount + Color.green(color2) * (1 - amount)).toInt() and 0xff,
            (Color.blue(color1) * amount + Color.blue(color2) * (1 - amount)).toInt() and 0xff
        )
    }

    /**
     * Creates a list of dots in their rest state.
     *
     * @param activePos The selected ViewPager position.
     */
    private fun createDots(activePos: Int): List<Dot> {
        val step = getDotYCoordinate()

        // Calculate offset to display the dots centered
        val fraction = if (numberOfDots > 1) activePos.toFloat() / (numberOfDots - 1) else 0f
        val targetWidth = (numberOfDots * getFullDotSpace())
        val displayedWidth = (dotCount.coerceAtMost(numberOfDots) * getFullDotSpace())
        val offset = (targetWidth - displayedWidth) * interpolator.getInterpolation(fraction)

        // Initial capacity only; the list grows past 10 entries.
        val dots = ArrayList<Dot>(10)

        for (i in 0 until numberOfDots) {
            val constantX = getDotX(i) - offset
            // Positions run along one axis, and the other axis is centered on the selected
            // diameter.
            val x = if (vertical) step else constantX + getFullDotSpace() / 2f
            val y = if (vertical) constantX + getFullDotSpace() / 2f else step

            val isActive = activePos == i
            val color = if (isActive) selectedDotColor else unselectedDotColor
            val radius = (if (isActive) selectedDotDiameter else unselectedDotDiameter) / 2f

            dots.add(Dot(x, y, color = color, radius = radius, proximity = getDotScale(activePos, i)))
        }

        return dots
    }

    /**
     * Updates the view size based on the dot count and the selected dot size.
     */
    private fun updateLayoutParams() {
        // Only the axis along the dots uses the full width; the cross axis fits the selected dot.
        val params = layoutParams ?: ViewGroup.LayoutParams(0, 0)

        // Update the width based on the dots it needs to show
        params.width = if (vertical) selectedDotDiameter else getFullWidth()
        params.height = if (vertical) getFullWidth() else selectedDotDiameter
        // Setting the params back requests a new layout at the new size.
        layoutParams = params
    }

    /**
     * The start of the space of the given pager index along the indicator
     *
     * @param pagerPosition The [ViewPager]'s position.
     */
    private fun getDotX(pagerPosition: Int) =
        getAnimationSpaceStart().toFloat() + pagerPosition * getFullDotSpace()

    /**
     * @return Returns all interpolated dots based on the current animation progress
     */
    private fun getInterpolatedDots(): List<Dot> {
        // Local copy so a single pass uses one progress value throughout.
        val progress = progress

        val current = dotCache.getOrPut(currentPage) { createDots(currentPage) }

        // Progress 1 is the rest state of the current page and 0 that of the previous page, so no
        // blending is needed.
        if (progress == 1f) {
            return current
        }

        val previous = dotCache.getOrPut(previousPage) { createDots(previousPage) }

        if (progress == 0f) {
            return previous
        }

        val dots = ArrayList<Dot>(current.size)

        current.forEachIndexed { i, dot ->
            val previousDot = previous[i]

            val delta = progress
            val x = previousDot.x + (dot.x - previousDot.x) * delta // Optimized lerp() calculation
            val y = previousDot.y + (dot.y - previousDot.y) * delta
            // An amount of 1 gives the current dot's color and 0 the previous dot's.
            val color = blendColors(dot.color, previousDot.color, delta)
            val radius = previousDot.radius + (dot.radius - previousDot.radius) * delta
            val proximity = previousDot.proximity + (dot.proximity - previousDot.proximity) * delta

            dots.add(Dot(x = x, y = y, color = color, radius = radius, proximity = proximity))
        }

        return dots
    }

    /** The space before the first dot and after the last dot centered in the view. */
    private fun getAnimationSpaceStart() = (getFullDotSpace() * 1.5).toInt()

    /** The y coordinate of the dot centers. */
    private fun getDotYCoordinate() = selectedDotDiameter / 2f

    /** The amount of space ONE dot takes. This includes the unselected diameter as well as the space between two dots. */
    private fun getFullDotSpace() = unselectedDotDiameter + dotSpacing

    /** Calculates the maximum width of the view considering the animation space as well. */
    private fun getFullWidth() =
        getFullDotSpace() * getRealVisibleDotCount() + ((getAnimationSpaceStart()) * 2)

    /**
     * Fewer pages than dotCount shrink the view, e.g. 4 pages take 4 slots, not 9.
     */
    private fun getRealVisibleDotCount() = dotCount.coerceAtMost(numberOfDots)

    /**
     * Manually sets the selected [pager] position.
     * NOTE: This will also be called internally when a page of the attached [ViewPager] is selected.
     *
     * @param index The [ViewPager] index to select.
     * @param animate Whether the it must navigate to the given position with an animation.
     */
    fun selectPage(index: Int, animate: Boolean) {
        // The old selection becomes the start point for the interpolation.
        previousPage = currentPage
        currentPage = index

        if (animate) {
            // Cancel any running animation in order to apply the new one
            progress = 0f
            // Cancelling keeps an old animator's listener from overwriting progress while the new
            // one runs.
            if (this::animator.isInitialized) animator.cancel()

            animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = animationDuration.toLong()
            animator.addUpdateListener {
                progress = it.animatedValue as Float
                invalidate() // Animation progress -> Invalidate to redraw
            }

            // Start the new animation
            animator.start()
        } else {
            invalidate()
        }
    }

    /**
     * Attaches this indicator to a [ViewPager] and registers a page change listener to request updates.
     * A reference to the pager is stored so the listener can be removed
     * from it when another pager is attached.
     *
     * @param viewPager A [ViewPager] carrying adapter items.
     */
    fun attachToPager(viewPager: ViewPager2?) {
        // Clean up old pager
        pager?.unregisterOnPageChangeCallback(pageChangeListener)

        // Set new pager as reference
        pager = viewPager
        // The old pager was unregistered first so it no longer drives this indicator.
        pager?.registerOnPageChangeCallback(pageChangeListener)
        // Starts from the pager's current item; a null pager resets the selection to 0.
        currentPage = viewPager?.currentItem ?: 0
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Don't draw anything if there's no pager
        if (numberOfDots == 0) {
            return
        }

        // Draw dots
        getInterpolatedDots().forEach { dot ->
            paint.color = dot.color
            // The fade scales the dot color's own alpha, e.g. alpha 255 with proximity 0.5 is
            // drawn at 127.
            paint.alpha = (Color.alpha(dot.color) * dot.proximity).toInt()
            canvas.drawCircle(dot.x, dot.y, dot.radius, paint)
        }
    }

    private companion object {
        /**
         * Odd, so it satisfies the dotCount setter.
         */
        private const val DEFAULT_DOT_COUNT = 9
        private const val DEFAULT_FADING_DOT_COUNT = 3
    }
}
