/*
 * Builds a toggleable play control from three children stacked in a ConstraintLayout: a
 * RipplePulseLayout stretched to the parent, a fixed-size image button, and a CircleProgressBar
 * ring drawn on top, with the last two centered. The image button handles clicks; by default
 * PlayButtonClickListener switches between activate and deactivate. Those two methods swap the
 * icon and tint pair and start or stop the pulse. Drawables and tints are stored per state and
 * applied immediately only when they match the current state. Progress calls pass straight through
 * to the ring.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.beltevik.sdk.ext.taggingviewer.R
import com.beltevik.sdk.ext.ui.keyLine1
import com.beltevik.sdk.ext.ui.keyLine3

import proguard.KeepName

/**
 * A play button that can pulse to highlight it as a main action.
 * This view shows a play icon when it is inactive and a circle icon when it is activated.
 */
@KeepName
internal class PlayButton : ConstraintLayout {

    /**
     * Kotlin runs the property initializers and the init block, which creates the three children
     * and gives them IDs, before this body, so the lateinit views already exist here.
     */
    constructor(context: Context) : super(context) {
        // Children draw in the order they are added, so the ring lands over the button and the
        // ripple under both. Size 0 means match-constraint, so with all four edges connected the
        // ripple fills the parent.
        addView(ripplePulseLayout, 0, 0)
        val buttonSize = context.resources.getDimensionPixelSize(R.dimen.fyu_play_button_size)
        addView(playImageButton, buttonSize, buttonSize)
        val progressSize = context.resources.getDimensionPixelSize(R.dimen.fyu_play_button_progress_size)
        addView(circleProgressBar, progressSize, progressSize)

        // clone copies the children's current layout params first, so the sizes passed to addView
        // survive. Connecting each child to all four parent edges centers it, and applyTo relies
        // on the IDs set in init.
        ConstraintSet().apply {
            clone(this@PlayButton)

            connect(R.id.ripplePulseLayout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.ripplePulseLayout, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(R.id.ripplePulseLayout, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.ripplePulseLayout, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            connect(R.id.playImageButton, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.playImageButton, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(R.id.playImageButton, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.playImageButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            connect(R.id.circleProgressBar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.circleProgressBar, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(R.id.circleProgressBar, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.circleProgressBar, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        }.applyTo(this)

        // Default toggle behaviour; the setOnClickListener override below replaces it.
        playImageButton.setOnClickListener(PlayButtonClickListener(this))
    }

    /**
     * Same setup as the one-argument constructor; attrs reach only the ConstraintLayout
     * superclass.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addView(ripplePulseLayout, 0, 0)
        val buttonSize = context.resources.getDimensionPixelSize(R.dimen.fyu_play_button_size)
        addView(playImageButton, buttonSize, buttonSize)
        val progressSize = context.resources.getDimensionPixelSize(R.dimen.fyu_play_button_progress_size)
        addView(circleProgressBar, progressSize, progressSize)

        ConstraintSet().apply {
            clone(this@PlayButton)

            connect(R.id.ripplePulseLayout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.ripplePulseLayout, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(R.id.ripplePulseLayout, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.ripplePulseLayout, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            connect(R.id.playImageButton, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.playImageButton, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(R.id.playImageButton, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.playImageButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            connect(R.id.circleProgressBar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.circleProgressBar, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(R.id.circleProgressBar, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.circleProgressBar, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }.applyTo(this)

        playImageButton.setOnClickListener(PlayButtonClickListener(this))
    }

    /**
     * Pulses only if enablePulseEffect is true at call time; the ring's progress is left
     * unchanged.
     */
    fun activate() {
        active = true
        playImageButton.apply {
            setImageDrawable(activeDrawable)
            imageTintList = activeBackgroundTint
        }

        if (enablePulseEffect) {
            ripplePulseLayout.startPulse()
        }
    }

    /**
     * Deactivates only when active, but stops the pulse in either case.
     */
    fun stop(resetProgress: Boolean = true) {
        if (active) {
            deactivate(resetProgress)
        }
        ripplePulseLayout.stopPulse()
    }

    /**
     * Resetting sets the ring's progress to Float.MAX_VALUE, which CircleProgressBar draws as its
     * full targetProgress arc. The click path passes false to keep the current progress.
     */
    fun deactivate(resetProgress: Boolean = true) {
        active = false
        playImageButton.apply {
            setImageDrawable(inactiveDrawable)
            imageTintList = inactiveBackgroundTint
        }

        ripplePulseLayout.stopPulse()
        if (resetProgress) {
            circleProgressBar.setProgress(Float.MAX_VALUE)
        }
    }

    /**
     * Forwards to the inner button so a programmatic click runs whichever listener that button
     * holds, which by default is the toggle.
     */
    override fun callOnClick(): Boolean {
        return playImageButton.callOnClick()
    }

    fun setMaxProgress(maxProgress: Int) {
        circleProgressBar.setMaxProgress(maxProgress)
    }

    fun setProgress(progress: Float) {
        circleProgressBar.setProgress(progress)
    }


    /**
     * Assigned in init, which runs before each constructor body that adds these views.
     */
    private lateinit var ripplePulseLayout: RipplePulseLayout
    private lateinit var playImageButton: AppCompatImageButton
    private lateinit var circleProgressBar: CircleProgressBar

    /**
     * Public and writable; assigning it directly changes no drawable or tint, since only activate
     * and deactivate update those.
     */
    var active: Boolean = false

    /**
     * Stored in either state, but applied to the button at once only while active; otherwise
     * activate applies it later. The other three drawable and tint properties follow the same
     * pattern for their own state.
     */
    var activeBackgroundTint: ColorStateList = ColorStateList.valueOf(
            ContextCompat.getColor(context,
            R.color.fyu_tagging_buttonActive))
        set(value) {
            if (active) {
                playImageButton.imageTintList = value
            }
            field = value
        }

    var activeDrawable: Drawable? =
            AppCompatResources.getDrawable(context, R.drawable.fyu_ico_circle)
        set(value) {
            if (active) {
                playImageButton.setImageDrawable(value)
            }
            field = value
        }

    /**
     * Stops any running pulse whatever the new value; setting true does not start a pulse, the
     * next activate does. Property initializers bypass this setter, so it cannot touch the
     * lateinit layout before init runs.
     */
    var enablePulseEffect: Boolean = true
        set(value) {
            ripplePulseLayout.stopPulse()
            field = value
        }

    var inactiveBackgroundTint: ColorStateList = ColorStateList.valueOf(
            ContextCompat.getColor(context,
            R.color.fyu_tagging_buttonInactive))
        set(value) {
            if (active.not()) {
                playImageButton.imageTintList = value
            }
            field = value
        }

    var inactiveDrawable: Drawable? =
            AppCompatResources.getDrawable(context, R.drawable.fyu_ico_play)
        set(value) {
            if (active.not()) {
                playImageButton.setImageDrawable(value)
            }
            field = value
        }

    /**
     * Receives the clicked view and the state the click would switch to; returning true stops
     * PlayButtonClickListener from toggling.
     */
    var toggleListener: ((View, Boolean) -> Boolean)? = null

    /**
     * Must stay below the tint and drawable properties, because it reads inactiveBackgroundTint
     * and inactiveDrawable, and Kotlin initializes these in source order.
     */
    init {
        ripplePulseLayout = RipplePulseLayout(context).apply {
            id = R.id.ripplePulseLayout
        }

        playImageButton = AppCompatImageButton(context, null, R.style.Base_Widget_AppCompat_Button_Borderless).apply {
            id = R.id.playImageButton
            val padding = context.keyLine3()
            setPadding(padding, padding, padding, padding)
            scaleType = ImageView.ScaleType.FIT_CENTER
            imageTintList = inactiveBackgroundTint
            setImageDrawable(inactiveDrawable)
            background = AppCompatResources.getDrawable(context, R.drawable.fyu_circle_background)
        }

        circleProgressBar = CircleProgressBar(context).apply {
            id = R.id.circleProgressBar
            // Starts at Float.MAX_VALUE, the same value deactivate uses to reset, so a new button
            // shows the full ring.
            setProgress(Float.MAX_VALUE)
            // Track and progress strokes share one width on the same rect, so the progress arc
            // exactly covers the track beneath it.
            val thickness = context.keyLine1().toFloat()
            setProgressBarOuterThickness(thickness)
            setProgressBarThickness(thickness)
            setProgressBarColor(ContextCompat.getColor(context,
                    R.color.fyu_tagging_buttonProgressColor))
        }

    }

    /**
     * Wraps the listener so it receives this PlayButton rather than the inner button. It replaces
     * PlayButtonClickListener, so clicks then neither toggle state nor call toggleListener, and a
     * null listener still installs a wrapper that does nothing.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        playImageButton.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View) {
                listener?.onClick(this@PlayButton)
            }
        })
    }
}
