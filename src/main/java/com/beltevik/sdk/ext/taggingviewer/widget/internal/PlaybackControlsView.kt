/*
 * Builds a horizontal media control bar entirely in code, with a mute icon, a play/pause button, a
 * seek bar and a timer laid over a full-size background. Both constructors create the same
 * children, chain them left to right with a ConstraintSet, and route clicks and user drags to the
 * AudioControls callbacks. The shared `active` flag decides which drawable and tint the play
 * button shows. applyActiveState is the only code that flips it, and the drawable and tint setters
 * touch the button only when their state is the current one. Callers push playback position, range
 * and timer text in through the properties.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.ConstraintSet.WRAP_CONTENT
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.beltevik.sdk.ext.taggingviewer.R
import com.beltevik.sdk.ext.ui.keyLine0
import com.beltevik.sdk.ext.ui.keyLine1
import com.beltevik.sdk.ext.ui.keyLine2
import com.beltevik.sdk.ext.utils.getSelectableBackgroundBorderless
import com.beltevik.sdk.ext.utils.getSupportDrawable
import com.beltevik.sdk.ext.utils.getThemeColor
import com.google.android.material.textview.MaterialTextView

@RestrictTo(RestrictTo.Scope.LIBRARY)
class PlaybackControlsView : ConstraintLayout, AudioControls {

    /**
     * Called after a click has already toggled the state, with the clicked view and the new
     * `active` value.
     */
    override var playToggleListener: ((View, Boolean) -> Unit)? = null

    /**
     * Receives the view and the already-flipped `muted` value.
     */
    override var muteToggleListener: ((View, Boolean) -> Unit)? = null

    /**
     * Fires only for changes made by the user; values written through `progress` or `maxProgress`
     * do not reach it.
     */
    override var progressChanged: ((SeekBar?, Int) -> Unit)? = null

    /**
     * While true the play button shows activeDrawable with activeBackgroundTint, otherwise
     * inactiveDrawable with inactiveBackgroundTint; applyActiveState is what keeps the button in
     * line with this flag.
     */
    var active = false

    /**
     * The initializer writes the backing field directly, so this setter, which reads the lateinit
     * playButton, never runs before the constructor body assigns it; a later change shows at once
     * only if the view is currently active.
     */
    var activeDrawable: Drawable? = AppCompatResources.getDrawable(context, R.drawable.fyu_ico_pause)
        set(value) {
            if (active) {
                playButton.setImageDrawable(value)
            }
            field = value
        }

    /**
     * Same pattern for the inactive state; the constructors read this value to set the button's
     * first image.
     */
    var inactiveDrawable: Drawable? = AppCompatResources.getDrawable(context, R.drawable.fyu_ico_play)
        set(value) {
            if (!active) {
                playButton.setImageDrawable(value)
            }
            field = value
        }

    /**
     * Applied as the play button's image tint rather than its background, and by default it
     * resolves to the same color as inactiveBackgroundTint.
     */
    var activeBackgroundTint: ColorStateList = ColorStateList.valueOf(
        ContextCompat.getColor(context, R.color.fyu_tagging_buttonInactive)
    )
        set(value) {
            if (active) {
                playButton.imageTintList = value
            }
            field = value
        }

    var inactiveBackgroundTint: ColorStateList = ColorStateList.valueOf(
        ContextCompat.getColor(context, R.color.fyu_tagging_buttonInactive)
    )
        set(value) {
            if (!active) {
                playButton.imageTintList = value
            }
            field = value
        }

    /**
     * The timer's text color and background are resolved against this dark theme, not against the
     * host's theme.
     */
    private val themedContext = ContextThemeWrapper(context, R.style.FyuTheme_Dark)

    private lateinit var playButton: AppCompatImageButton
    private lateinit var seekBar: SeekBar
    private lateinit var audioInfoIcon: ImageView
    private lateinit var timerView: TextView
    private lateinit var controlsBackground: View

    /**
     * Read only by updateIcon, to treat a zero music-stream volume as muted.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Used for the outer margins, and three times over as the side of the square mute icon and
     * play button.
     */
    private val spacing = context.keyLine2()

    /**
     * Flipped by taps on the audio icon, but the icon image only changes when updateIcon is
     * called.
     */
    override var muted: Boolean = false

    constructor(context: Context) : super(context) {
        // Init views
        playButton =
            AppCompatImageButton(context, null, R.style.Base_Widget_AppCompat_Button_Borderless)
                .apply {
                    id = R.id.playVideoButton
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // Starts in the inactive look, matching `active = false`; the property
                    // initializers have run before this body.
                    imageTintList = inactiveBackgroundTint
                    setImageDrawable(inactiveDrawable)
                    background = context.getSelectableBackgroundBorderless()
                }

        seekBar = SeekBar(context).apply {
            id = R.id.videoControlSeekBar
            // With this max, progress 0 sits at the start of the track until a caller sets
            // maxProgress; applyActiveState restores this same value when it resets.
            max = Int.MAX_VALUE
            progress = 0
            thumbOffset = 0
            splitTrack = false
            thumb = AppCompatResources.getDrawable(context, R.drawable.fyu_custom_progress_thumb)
            progressDrawable = AppCompatResources.getDrawable(context, R.drawable.fyu_custom_progress)
        }

        audioInfoIcon = AppCompatImageView(context)
            .apply {
                id = R.id.playVideoAudioInfo
                setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.fyu_ico_audio))
            }

        timerView = MaterialTextView(context)
            .apply {
                id = R.id.playVideoTimer
                TextViewCompat.setTextAppearance(this, R.style.TextAppearance_FyuTheme_Caption)
                // Monospace digits keep the timer's wrap-content width steady as the text changes,
                // so the seek bar, whose end is tied to the timer's start, does not shift.
                typeface = Typeface.MONOSPACE
                val keyLine0 = context.keyLine0()
                val keyLine1 = context.keyLine1()
                // Horizontal padding uses keyLine1 and vertical padding keyLine0.
                setPadding(keyLine1, keyLine0, keyLine1, keyLine0)
                setTextColor(themedContext.getThemeColor(R.attr.colorOnOverlay))
                background = themedContext.getSupportDrawable(R.drawable.fyu_titleoverlay_background_2dp)
                text = "0:00"
            }

        controlsBackground = View(context)
            .apply {
                id = R.id.videoControlsBackground
                setBackgroundColor(ContextCompat.getColor(context, R.color.fyu_tagging_controlBackground))
            }

        // Children are drawn in the order they are added, so adding the background first keeps it
        // behind the controls; its zero-size MATCH_CONSTRAINT is filled by the four parent
        // constraints set below.
        addView(controlsBackground, MATCH_CONSTRAINT, MATCH_CONSTRAINT)
        addView(audioInfoIcon, spacing * 3, spacing * 3)
        addView(playButton, spacing * 3, spacing * 3)
        addView(timerView, WRAP_CONTENT, WRAP_CONTENT)
        addView(seekBar, MATCH_CONSTRAINT, WRAP_CONTENT)

        // clone must come after the addView calls so that the set picks up every child's id and
        // size; applyTo then replaces the constraints on this layout.
        ConstraintSet().let { set ->
            set.clone(this)
            // Audio info
            set.connect(audioInfoIcon.id, TOP, PARENT_ID, TOP)
            set.connect(audioInfoIcon.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(audioInfoIcon.id, START, PARENT_ID, START)
            // Pointing the icon's end at the button and the button's start back at the icon forms
            // a chain that runs icon, button, seek bar, timer, and the seek bar's MATCH_CONSTRAINT
            // width takes whatever space is left.
            set.connect(audioInfoIcon.id, END, playButton.id, START)
            set.setMargin(audioInfoIcon.id, START, spacing)

            // Play button
            set.connect(playButton.id, TOP, PARENT_ID, TOP)
            set.connect(playButton.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(playButton.id, START, audioInfoIcon.id, END)
            set.connect(playButton.id, END, seekBar.id, START)
            set.setMargin(playButton.id, START, spacing)

            // SeekBar
            set.connect(seekBar.id, TOP, PARENT_ID, TOP)
            set.connect(seekBar.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(seekBar.id, START, playButton.id, END)
            // There is no margin between the seek bar and the timer; only the outer edges and the
            // gap before the button get `spacing`.
            set.connect(seekBar.id, END, timerView.id, START)

            // Timer
            set.connect(timerView.id, TOP, PARENT_ID, TOP)
            set.connect(timerView.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(timerView.id, START, seekBar.id, END)
            set.connect(timerView.id, END, PARENT_ID, END)
            set.setMargin(timerView.id, END, spacing)

            // Controls background
            set.connect(controlsBackground.id, TOP, PARENT_ID, TOP)
            set.connect(controlsBackground.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(controlsBackground.id, START, PARENT_ID, START)
            set.connect(controlsBackground.id, END, PARENT_ID, END)

            set.applyTo(this)
        }

        // Init listeners
        playButton.setOnClickListener {
            // With `enabled` defaulting to `!active`, each tap toggles the state, and the seek
            // position is kept when pausing; the state is applied before the callback, so the
            // listener receives the new value.
            applyActiveState(resetSeekBar = false)
            playToggleListener?.invoke(it, active)
        }

        audioInfoIcon.setOnClickListener {
            // Only the flag changes here; the owner must call updateIcon for the image to follow.
            muted = !muted
            muteToggleListener?.invoke(it, muted)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Skips programmatic changes, so setting `progress` from playback does not echo
                // back as a seek.
                if (fromUser) {
                    progressChanged?.invoke(seekBar, progress)
                }
            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekbar: SeekBar?) {
            }
        })
    }

    /**
     * Used when the view is inflated from XML; its body repeats the other constructor's, so any
     * layout or listener change has to be made in both.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Init views
        playButton =
            AppCompatImageButton(context, null, R.style.Base_Widget_AppCompat_Button_Borderless)
                .apply {
                    id = R.id.playVideoButton
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    imageTintList = inactiveBackgroundTint
                    setImageDrawable(inactiveDrawable)
                    background = context.getSelectableBackgroundBorderless()
                }

        seekBar = SeekBar(context).apply {
            id = R.id.videoControlSeekBar
            max = Int.MAX_VALUE
            progress = 0
            thumbOffset = 0
            splitTrack = false
            thumb = AppCompatResources.getDrawable(context, R.drawable.fyu_custom_progress_thumb)
            progressDrawable = AppCompatResources.getDrawable(context, R.drawable.fyu_custom_progress)
        }

        audioInfoIcon = AppCompatImageView(context)
            .apply {
                id = R.id.playVideoAudioInfo
                setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.fyu_ico_audio))
            }

        timerView = MaterialTextView(context)
            .apply {
                id = R.id.playVideoTimer
                TextViewCompat.setTextAppearance(this, R.style.TextAppearance_FyuTheme_Caption)
                typeface = Typeface.MONOSPACE
                val keyLine0 = context.keyLine0()
                val keyLine1 = context.keyLine1()
                setPadding(keyLine1, keyLine0, keyLine1, keyLine0)
                setTextColor(themedContext.getThemeColor(R.attr.colorOnOverlay))
                background = themedContext.getSupportDrawable(R.drawable.fyu_titleoverlay_background_2dp)
                text = "0:00"
            }

        controlsBackground = View(context)
            .apply {
                id = R.id.videoControlsBackground
                setBackgroundColor(ContextCompat.getColor(context, R.color.fyu_tagging_controlBackground))
            }

        addView(controlsBackground, MATCH_CONSTRAINT, MATCH_CONSTRAINT)
        addView(audioInfoIcon, spacing * 3, spacing * 3)
        addView(playButton, spacing * 3, spacing * 3)
        addView(timerView, WRAP_CONTENT, WRAP_CONTENT)
        addView(seekBar, MATCH_CONSTRAINT, WRAP_CONTENT)

        ConstraintSet().let { set ->
            set.clone(this)
            // Audio info
            set.connect(audioInfoIcon.id, TOP, PARENT_ID, TOP)
            set.connect(audioInfoIcon.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(audioInfoIcon.id, START, PARENT_ID, START)
            set.connect(audioInfoIcon.id, END, playButton.id, START)
            set.setMargin(audioInfoIcon.id, START, spacing)

            // Play button
            set.connect(playButton.id, TOP, PARENT_ID, TOP)
            set.connect(playButton.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(playButton.id, START, audioInfoIcon.id, END)
            set.connect(playButton.id, END, seekBar.id, START)
            set.setMargin(playButton.id, START, spacing)

            // SeekBar
            set.connect(seekBar.id, TOP, PARENT_ID, TOP)
            set.connect(seekBar.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(seekBar.id, START, playButton.id, END)
            set.connect(seekBar.id, END, timerView.id, START)

            // Timer
            set.connect(timerView.id, TOP, PARENT_ID, TOP)
            set.connect(timerView.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(timerView.id, START, seekBar.id, END)
            set.connect(timerView.id, END, PARENT_ID, END)
            set.setMargin(timerView.id, END, spacing)

            // Controls background
            set.connect(controlsBackground.id, TOP, PARENT_ID, TOP)
            set.connect(controlsBackground.id, BOTTOM, PARENT_ID, BOTTOM)
            set.connect(controlsBackground.id, START, PARENT_ID, START)
            set.connect(controlsBackground.id, END, PARENT_ID, END)

            set.applyTo(this)
        }

        // Init listeners
        playButton.setOnClickListener {
            applyActiveState(resetSeekBar = false)
            playToggleListener?.invoke(it, active)
        }

        audioInfoIcon.setOnClickListener {
            muted = !muted
            muteToggleListener?.invoke(it, muted)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    progressChanged?.invoke(seekBar, progress)
                }
            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekbar: SeekBar?) {
            }
        })
    }

    override fun updateIcon() {
        // This local shadows the property: for example, with `muted` false but the music-stream
        // volume at 0, the muted icon is shown while the property stays false.
        val muted = muted || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        audioInfoIcon.setImageDrawable(
            AppCompatResources.getDrawable(
                context,
                if (muted) R.drawable.fyu_ico_audio_muted else R.drawable.fyu_ico_audio
            )
        )
    }

    /**
     * Called with no arguments it toggles: if `active` is true, `enabled` becomes false, the play
     * icon and inactive tint come back, and the seek bar is reset. The reset happens only on the
     * way to inactive and only when resetSeekBar is true.
     */
    fun applyActiveState(enabled: Boolean = !active, resetSeekBar: Boolean = true) {
        active = enabled
        when (active) {
            true -> {
                playButton.setImageDrawable(activeDrawable)
                playButton.imageTintList = activeBackgroundTint
            }
            false -> {
                playButton.setImageDrawable(inactiveDrawable)
                playButton.imageTintList = inactiveBackgroundTint
                if (resetSeekBar) {
                    seekBar.progress = 0
                    // Progress goes to 0 before max is widened again, leaving the bar in the same
                    // state as at construction.
                    seekBar.max = Int.MAX_VALUE
                }
            }
        }
    }

    override fun performPlayClick() {
        // callOnClick runs the same listener as a tap, so the state toggles and playToggleListener
        // is notified, but without the click sound or accessibility event that performClick adds.
        playButton.callOnClick()
    }

    override var progress: Int
        get() = seekBar.progress
        set(value) {
            // SeekBar clamps the value to 0..max; because fromUser is false, this does not trigger
            // progressChanged.
            seekBar.progress = value
        }

    override var maxProgress: Int
        get() = seekBar.max
        set(value) {
            // Until this is set, max stays at Int.MAX_VALUE from construction or from a reset.
            seekBar.max = value
        }

    override var timer: String
        get() = timerView.text.toString()
        set(value) {
            // Shown exactly as given, with no formatting; the initial text is "0:00".
            timerView.text = value
        }

    override fun reset() {
        // Only an active view changes: the default call switches it to inactive and resets the
        // seek bar without notifying playToggleListener, while an already inactive view keeps its
        // seek position.
        if (active) {
            applyActiveState()
        }
    }
}
