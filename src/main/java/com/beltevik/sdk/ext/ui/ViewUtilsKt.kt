/*
 * Extension helpers for Android views: an end-of-field action icon on EditText, tag-based memory
 * of visibility, toolbar icon tweaks, rounded card outlines, constraint-set editing, touch
 * hit-testing with a margin, and click debouncing. The visibility helpers share the
 * R.id.visible_tag tag: markVisible, goneTag and animateGoneTag write it, and visibleTag and
 * animateVisibleTag read it, so a view is restored only if it was recorded first. Click protection
 * comes in two forms: a timestamp kept per listener, and one file-wide timestamp shared by every
 * global listener and protectedDoubleClickBlock.
 */
package com.beltevik.sdk.ext.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Outline
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.beltevik.sdk.ext.utils.animateGone
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.dpToPixel
import com.beltevik.sdk.ext.utils.getSupportDrawable
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.setThemeTintColor
import com.beltevik.sdk.ext.utils.shortAnimation
import com.beltevik.sdk.ext.utils.visible

import java.lang.ref.WeakReference

/**
 * Default debounce window in milliseconds for the protected click helpers.
 */
private const val PROTECTED_CLICK_TIME: Long = 300

@RestrictTo(LIBRARY_GROUP_PREFIX)
var POST_ANIMATION_SETTLE_DELAY = 50

/**
 * Adds a clear icon to the end of the field that empties the text when tapped.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
@SuppressLint("ClickableViewAccessibility")
fun EditText.addClearToEditText() {
    addActionToEditText(R.drawable.fyu_ico_clear) {
        this.setText("")
    }
}

/**
 * Adds a tinted icon to the end of the field and invokes [click] when the icon is tapped.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
@SuppressLint("ClickableViewAccessibility")
fun EditText.addActionToEditText(
    icon: Int,
    @DimenRes boundsDimen: Int = R.dimen.keyline_4,
    @DimenRes paddingDimen: Int = R.dimen.keyline_3,
    click: () -> Unit,
) {
    // Both values are whole pixels, and the icon is drawn as a square whose side is boundsDimen.
    val dimension = resources.getDimensionPixelSize(boundsDimen)
    val drawablePadding = resources.getDimensionPixelSize(paddingDimen)
    // setCompoundDrawables fills all four slots, so any start, top or bottom drawable is dropped,
    // and a null icon leaves the field with no compound drawables.
    AppCompatResources
        .getDrawable(context, icon)
        ?.apply {
            setTint(context.getThemeColor(android.R.attr.textColorPrimary))
            // Bounds must be set here because setCompoundDrawables, unlike its WithIntrinsicBounds
            // variant, uses the drawable's current bounds.
            setBounds(0, 0, dimension, dimension)
        }.also { d ->
            this.setCompoundDrawables(null, null, d, null)
            this.compoundDrawablePadding = drawablePadding
        }
    requestFocus()
    // Replaces any earlier touch listener; returning false on every other event lets the EditText
    // keep its own typing and cursor handling.
    setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_UP) {
            // Index 2 is the right slot, since the array order is left, top, right, bottom.
            val compoundDrawable = compoundDrawables[2]
            // The hit zone is the icon width plus twice the padding, measured from the right edge;
            // with width 400, icon 24 and padding 16, a release at any x from 344 to 400 counts.
            if (compoundDrawable != null &&
                event.x >= width - (compoundDrawable.bounds.width() + this.compoundDrawablePadding * 2) &&
                event.x <= width
            ) {
                click.invoke()
                true
            } else {
                false
            }
        } else {
            false
        }
    }
}

/**
 * Removes the end icon and its touch handling.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
@SuppressLint("ClickableViewAccessibility")
fun EditText.removeActionFromEditText() {
    // Four nulls clear every compound drawable, not only the end one.
    setCompoundDrawables(
        null,
        null,
        null,
        null
    )
    setOnTouchListener(null)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun TextView.setTextWithCompound(
    compound: String?,
    text: String?,
) {
    // The start slot gets a 28 dp badge built from compound, with 6 dp padding and a corner radius
    // of half its size; the other slots are cleared.
    setCompoundDrawables(
        IconicsDrawable()
            .iconText(compound)
            .backgroundColor(context.getThemeColor(R.attr.colorPrimary))
            .color(context.getThemeColor(R.attr.colorOnPrimary))
            .sizePx(context.dpToPixel(28))
            .paddingPx(context.dpToPixel(6))
            .roundedCornersPx(context.dpToPixel(14)),
        null,
        null,
        null
    )
    compoundDrawablePadding = context.dpToPixel(8)
    setText(text)
    // The view is shown even when text is null.
    visibility = View.VISIBLE
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun TextView.showWith(
    @StringRes text: Int? = null,
    animate: Boolean = true,
    enabled: Boolean = true,
    onClickListener: View.OnClickListener
) {
    // Tags the view so that a later visibleTag or animateVisibleTag can show it again.
    markVisible()
    // A null resource id keeps the current text.
    text?.also { setText(it) }
    isEnabled = enabled
    if (animate) {
        animateVisible()
    } else {
        visible()
    }
    setOnClickListener(onClickListener)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun Toolbar?.tintNavigationIcon(
    @AttrRes res: Int,
    ctx: Context? = null,
) {
    // Falls back to the toolbar's own context; a null toolbar or a missing icon leaves nothing to
    // tint.
    this?.navigationIcon?.setThemeTintColor(ctx ?: context, res)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun Toolbar?.toBackNavigationIcon() {
    this?.navigationIcon = context.getSupportDrawable(R.drawable.fyu_ico_back)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun Toolbar?.toCloseNavigationIcon() {
    this?.navigationIcon = context.getSupportDrawable(R.drawable.fyu_ico_close)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
@SuppressLint("SetTextI18n")
fun TextView.toRequiredLabel() {
    // Running this twice is harmless: "Name" becomes "Name*", and "Name*" stays as it is. The
    // string template uses toString, so any text styling spans are lost.
    val value = text
    if (value.endsWith("*").not()) {
        text = "$value*"
    }
}

/**
 * Fades the view out and back in; the end action holds the view only weakly.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.animateFlash(duration: Long = 0L) {
    // Zero selects the resource's short animation duration.
    var realDuration = duration
    if (realDuration == 0L) {
        realDuration = resources.shortAnimation()
    }
    val weakView = WeakReference(this)
    // Each half takes half the time, so 300 gives 150 ms out and 150 ms in. If the view is
    // collected before the end action runs, the fade-in is skipped.
    animate()
        .alpha(0f)
        .setDuration(realDuration / 2)
        .withEndAction {
            weakView.get()
                ?.animate()
                ?.alpha(1f)
                ?.setDuration(realDuration / 2)
                ?.start()
        }.start()
}

/**
 * Tags the view as visible; with [ifVisible] only when it is currently visible.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.markVisible(ifVisible: Boolean = false) {
    // By default the tag is always set. With ifVisible it is set only for a VISIBLE view, so
    // hiding a view that is already hidden does not mark it for restoring. An earlier true tag is
    // never cleared here; clearVisibleFlag does that.
    if (ifVisible.not() || visibility == View.VISIBLE) {
        setTag(R.id.visible_tag, true)
    }
}

/**
 * Shows the view only if it was tagged as visible.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.visibleTag() {
    // Comparing with true also rejects a missing tag.
    if (getTag(R.id.visible_tag) == true) {
        visible()
    }
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.goneTag() {
    // The tag must be recorded before hiding, because once the view is gone its visibility is no
    // longer VISIBLE.
    markVisible(true)
    this.gone()
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.animateGoneTag() {
    markVisible(true)
    this.animateGone()
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.animateVisibleTag() {
    if (getTag(R.id.visible_tag) == true) {
        this.animateVisible()
    }
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.applyCardLook() {
    applyCustomCardLook(
        object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline is rebuilt from the view's current size each time it is requested.
                outline.setRoundRect(
                    0,
                    0,
                    view.width,
                    view.height,
                    context.resources.getDimension(R.dimen.fyu_standard_radius_medium),
                )
            }
        },
    )
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.applyCustomCardLook(provider: ViewOutlineProvider) {
    outlineProvider = provider
    // Clipping keeps the content inside the rounded outline.
    clipToOutline = true
    elevation = context.resources.getDimension(R.dimen.fyu_standard_elevation)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.removeCardLook() {
    outlineProvider = null
    elevation = 0f
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.clearVisibleFlag() {
    // Once cleared, visibleTag and animateVisibleTag do nothing until the view is marked again.
    setTag(R.id.visible_tag, null)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun Toolbar?.ellipsizeStart() {
    // Reads Toolbar's private title view by reflection. If the field is missing, holds no
    // TextView, or access fails, nothing changes and the exception is swallowed.
    try {
        (
            this
                ?.let { Toolbar::class.java }
                ?.getDeclaredField("mTitleTextView")
                ?.also { it.isAccessible = true }
                ?.get(this) as? TextView
            )
            ?.apply {
                this.ellipsize = TextUtils.TruncateAt.START
            }
    } catch (e: Exception) {
    }
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun MotionLayout.applyConstraintSet(
    sceneId: Int,
    apply: (ConstraintSet) -> Unit,
) {
    // An unknown scene id yields null and nothing happens; updateState pushes the edited set back
    // so the scene uses it.
    getConstraintSet(sceneId)?.also { set ->
        apply.invoke(set)
        updateState(sceneId, set)
    }
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun ConstraintLayout.applyConstraintSet(apply: (ConstraintSet) -> Unit) {
    val set = ConstraintSet()
    // Cloning copies the children's current constraints, so the lambda edits the present layout
    // before applyTo writes the result back.
    set.clone(this)
    apply.invoke(set)
    set.applyTo(this)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun MotionEvent.onTopOfView(view: View): Boolean {
    // Raw coordinates are screen coordinates, which match getLocationOnScreen.
    val rawX = this.rawX.toInt()
    val rawY = this.rawY.toInt()

    val padding = view.context.dpToPixel(16)
    val viewCoords = IntArray(2)
    view.getLocationOnScreen(viewCoords)

    // The box grows 16 dp on every side. With a 48 px margin, a view at (100,200) sized 50x40
    // accepts x from 52 to 198 and y from 152 to 288, both ends included.
    val startX = viewCoords[0] - padding
    val startY = viewCoords[1] - padding

    val endX = startX + view.width + padding * 2
    val endY = startY + view.height + padding * 2

    return rawX in startX..endX && rawY in startY..endY
}

/**
 * One timestamp is shared by all views, so an accepted click anywhere blocks global clicks on
 * every view for the delay.
 */
private var GLOBAL_PROTECTED_LAST_CLICK_TIME: Long = 0

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.setOnGlobalProtectedSingleClickListener(onClickListener: View.OnClickListener) {
    this.setOnClickListener {
        protectedDoubleClickBlock {
            onClickListener.onClick(it)
        }
    }
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.setOnGlobalProtectedSingleClickListener(onClickListener: (View) -> Unit) {
    this.setOnGlobalProtectedSingleClickListener(View.OnClickListener { onClickListener(it) })
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.setOnProtectedSingleClickListener(
    delay: Long = PROTECTED_CLICK_TIME,
    onClickListener: (View) -> Unit,
) {
    // Only reorders the arguments for the overload below.
    this.setOnProtectedSingleClickListener(
        onClickListener = View.OnClickListener { onClickListener(it) }, delay
    )
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.setOnProtectedSingleClickListener(
    onClickListener: View.OnClickListener,
    delay: Long = PROTECTED_CLICK_TIME,
) {
    this.setOnClickListener(object : View.OnClickListener {
        // Each listener object keeps its own timestamp; starting at 0 lets the first click
        // through.
        var lastClickTime: Long = 0
            set(value) {
                field = value
            }

        override fun onClick(v: View?) {
            val currentTime = System.currentTimeMillis()
            // The check is strict and dropped clicks do not move the timestamp. With a delay of
            // 300, clicks at 1000, 1200 and 1301 run, drop and run.
            if (currentTime - lastClickTime > delay) {
                lastClickTime = currentTime
                onClickListener.onClick(v)
            }
        }
    })
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun protectedDoubleClickBlock(
    delay: Long = PROTECTED_CLICK_TIME,
    block: () -> Unit,
): Boolean {
    val currentTime = System.currentTimeMillis()
    // Returns whether the block ran. The timestamp is updated before the block runs, so a nested
    // call made from inside the block is rejected.
    return (currentTime - GLOBAL_PROTECTED_LAST_CLICK_TIME > delay).also {
        if (it) {
            GLOBAL_PROTECTED_LAST_CLICK_TIME = currentTime
            block.invoke()
        }
    }
}
