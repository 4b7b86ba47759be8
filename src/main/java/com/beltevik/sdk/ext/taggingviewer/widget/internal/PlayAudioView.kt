/*
 * Builds a dark-themed audio overlay entirely in code. It places a mute icon in the bottom-start
 * corner, a monospace timer in the bottom-end corner, and a PlayButton stretched across the whole
 * layout. The AudioControls properties forward progress and max progress to the PlayButton and
 * timer text to the TextView. Taps on the icon flip muted and report it through
 * muteToggleListener, and play toggles from the button are relayed to playToggleListener. The icon
 * click only flips the flag; the drawable changes only when updateIcon runs.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.beltevik.sdk.ext.taggingviewer.R
import com.beltevik.sdk.ext.ui.keyLine0
import com.beltevik.sdk.ext.ui.keyLine1
import com.beltevik.sdk.ext.ui.keyLine2
import com.beltevik.sdk.ext.utils.getSupportDrawable
import com.beltevik.sdk.ext.utils.getThemeColor
import com.google.android.material.textview.MaterialTextView

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class PlayAudioView : ConstraintLayout, AudioControls {

  /**
   * Used for the timer's text colour and background, so those resolve against the dark style
   * rather than the host context's theme.
   */
  private val themedContext = ContextThemeWrapper(context, R.style.FyuTheme_Dark)

  /**
   * Inverted by each tap on the audio icon, and read by updateIcon to force the muted drawable.
   */
  override var muted: Boolean = false

  override var muteToggleListener: ((v: View, mute: Boolean) -> Unit)? = null

  override var playToggleListener: ((v: View, playing: Boolean) -> Unit)? = null

  /**
   * Both accessors pass straight through to the private backing field below.
   */
  override var progressChanged: ((seekBar: SeekBar?, progress: Int) -> Unit)?
    get() = progressChangedListener
    set(value) {
      progressChangedListener = value
    }
  private var progressChangedListener: ((seekBar: SeekBar?, progress: Int) -> Unit)? = null

  /**
   * Writes are forwarded to the PlayButton.
   */
  override var maxProgress: Int
    get() = 0
    set(value) {
      playButton.setMaxProgress(value)
    }

  /**
   * Converted to Float for the PlayButton, so 42 is passed on as 42.0f.
   */
  override var progress: Int
    get() = 0
    set(value) {
      playButton.setProgress(value.toFloat())
    }

  /**
   * Reads and writes the timer TextView directly; it starts at "0:00".
   */
  override var timer: String
    get() {
      return timerView.text.toString()
    }
    set(value) {
      timerView.text = value
    }

  var playButton: PlayButton
  private val audioInfoView: ImageView
  private val timerView: TextView
  private val margin: Int
  /**
   * Queried by updateIcon for the music stream volume.
   */
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  init {
    // Base unit for the icon size and for every constraint margin below.
    margin = context.keyLine2()
    playButton = PlayButton(context).apply {
      id = R.id.playAudioButton
      enablePulseEffect = true
      // The active tint starts as the inactive-button colour resource; activeBackgroundTint can
      // replace it later.
      activeBackgroundTint =
        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fyu_tagging_buttonInactive))
    }
    audioInfoView = AppCompatImageView(context).apply {
      id = R.id.playAudioInfo
      setImageDrawable(
          AppCompatResources.getDrawable(
              context,
              R.drawable.fyu_ico_audio
          )
      )
    }

    timerView = MaterialTextView(context).apply {
      id = R.id.playTimer
      TextViewCompat.setTextAppearance(this, R.style.TextAppearance_FyuTheme_Caption)
      typeface = Typeface.MONOSPACE
      // Vertical padding uses keyLine0 and horizontal padding uses keyLine1.
      val vert = context.keyLine0()
      val hor = context.keyLine1()
      setPadding(hor, vert, hor, vert)
      setTextColor(themedContext.getThemeColor(R.attr.colorOnOverlay))
      background = themedContext.getSupportDrawable(R.drawable.fyu_titleoverlay_background_2dp)
      text = "0:00"
    }

    // The icon is a square three margins wide, so a 16 px margin gives a 48x48 icon.
    val size = margin * 3
    addView(audioInfoView, size, size)
    // In ConstraintLayout a size of 0 means match constraints, so together with the four parent
    // connections below, the button fills the layout.
    addView(playButton, 0, 0)

    addView(timerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    // Cloned after all three addView calls so the set includes every child; applyTo then replaces
    // their constraints.
    val set = ConstraintSet()
    set.clone(this)
    with(set) {

      // Pins the icon to the parent's bottom-start corner, inset by margin.
      clear(R.id.playAudioInfo, BOTTOM)
      connect(R.id.playAudioInfo, BOTTOM, PARENT_ID, BOTTOM)
      connect(R.id.playAudioInfo, START, PARENT_ID, START)
      setMargin(R.id.playAudioInfo, BOTTOM, margin)
      setMargin(R.id.playAudioInfo, START, margin)

      // Places the timer in the parent's bottom-end corner, inset by margin.
      clear(R.id.playTimer, TOP)
      connect(R.id.playTimer, BOTTOM, PARENT_ID, BOTTOM)
      connect(R.id.playTimer, END, PARENT_ID, END)
      setMargin(R.id.playTimer, TOP, margin)
      setMargin(R.id.playTimer, BOTTOM, margin)
      setMargin(R.id.playTimer, END, margin)

      connect(R.id.playAudioButton, TOP, PARENT_ID, TOP)
      connect(R.id.playAudioButton, BOTTOM, PARENT_ID, BOTTOM)
      connect(R.id.playAudioButton, START, PARENT_ID, START)
      connect(R.id.playAudioButton, END, PARENT_ID, END)
    }
    set.applyTo(this)

    // Relays play toggles to the external listener; the lambda returns false in every case.
    this.playButton.toggleListener = { v, playing ->
      playToggleListener?.invoke(v, playing)
      false
    }
    // muted is inverted before the callback runs, so the listener receives the new state.
    audioInfoView.setOnClickListener { v ->
      muted = !muted
      muteToggleListener?.invoke(v, muted)
    }
  }

  /**
   * When enabled is true the button is activated; when false it is deactivated, with resetSeekBar
   * passed through (true by default).
   */
  fun applyPlayState(enabled: Boolean, resetSeekBar: Boolean = true) {
    if (enabled) {
      playButton.activate()
    } else {
      playButton.deactivate(resetSeekBar)
    }
  }

  /**
   * Styling passthroughs: each one reads and writes the PlayButton property of the same name.
   */
  var activeBackgroundTint: ColorStateList
    get() = playButton.activeBackgroundTint
    set(value) {
      playButton.activeBackgroundTint = value
    }

  var activeDrawable: Drawable?
    get() = playButton.activeDrawable
    set(value) {
      playButton.activeDrawable = value
    }

  var inactiveBackgroundTint: ColorStateList
    get() = playButton.inactiveBackgroundTint
    set(value) {
      playButton.inactiveBackgroundTint = value
    }

  var inactiveDrawable: Drawable?
    get() = playButton.inactiveDrawable
    set(value) {
      playButton.inactiveDrawable = value
    }

  /**
   * Chooses the muted drawable when the flag is set or the music stream volume is 0, so
   * muted=false with volume 0 still shows the muted icon.
   */
  override fun updateIcon() {
    val resId =
      if (muted || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
        R.drawable.fyu_ico_audio_muted
      } else {
        R.drawable.fyu_ico_audio
      }

    audioInfoView.setImageDrawable(AppCompatResources.getDrawable(context, resId))
  }

  /**
   * Calls the PlayButton's attached click listener directly, as a tap would.
   */
  override fun performPlayClick() {
    playButton.callOnClick()
  }

  /**
   * Delegates only to PlayButton.stop; the timer text and muted are left unchanged.
   */
  override fun reset() {
    playButton.stop()
  }
}
