/*
 * Declares the contract for an audio playback overlay: mute state, progress and timer text,
 * callbacks for mute, play and seek, and commands to refresh, click or reset.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal

import android.view.View
import android.widget.SeekBar
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal interface AudioControls {

  /**
   * Read-only in the contract, so implementations may expose it as mutable.
   */
  val muted: Boolean
  var progress: Int
  var maxProgress: Int
  var timer: String
  var muteToggleListener: ((v: View, mute: Boolean) -> Unit)?
  var playToggleListener: ((v: View, playing: Boolean) -> Unit)?
  var progressChanged: ((seekBar: SeekBar?, progress: Int) -> Unit)?

  fun updateIcon()

  fun performPlayClick()

  fun reset()
}
