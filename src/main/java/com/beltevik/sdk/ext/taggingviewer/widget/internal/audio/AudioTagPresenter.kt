/*
 * Drives the audio control for a tag: it adds a PlayAudioView to the TagView, pins it over the
 * photo view through a ConstraintSet, and plays the tag's content media with a MediaPlayer.
 * loadTag stores the saved bundle and calls onTagBound, which shows the control when the tag view
 * loads fully, wires its play and mute toggles, and may start playback at once under autoPlay.
 * startPlayback prepares the player on the IO dispatcher, then polls it on the main thread to move
 * the progress bar and timer, while stopPlayback cancels that job and pauses. saveState records
 * play state and position, and reset releases the player.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.audio

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintSet
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.taggingviewer.R
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.beltevik.sdk.ext.taggingviewer.widget.internal.PlayAudioView
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@RestrictTo(RestrictTo.Scope.LIBRARY)
class AudioTagPresenter(val tagView: TagView) : TagViewContract {
    companion object {
        private const val TAG = "AudioTagView"
        private const val KEY_PLAY_STATE = "KEY_AUDIO_PLAY_STATE"
        private const val KEY_PLAY_POSITION = "KEY_AUDIO_PLAY_POSITION"
    }

    /**
     * Set by loadTag just before onTagBound reads it to decide on resuming playback.
     */
    private var savedState: Bundle? = null

    private val elevation =
        getContext().resources.getDimensionPixelSize(R.dimen.fyu_standard_elevation);

    /**
     * Built once per presenter and kept hidden until onTagBound shows it for a fully loaded tag.
     */
    internal var audioControl =
        PlayAudioView(getContext()).apply {
            id = R.id.audioControl
            gone()
            elevation = this@AudioTagPresenter.elevation.toFloat()
        }

    /**
     * Null until the first successful prepare; written on the IO dispatcher, read on the main
     * thread, and nulled only by reset.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Holds the one running prepare-and-poll coroutine, so a new start or a stop can cancel it.
     */
    private var playJob: Job? = null

    private fun getContext(): Context = tagView.context

    /**
     * Shows minutes and whole seconds: 42000 ms gives "0:42", 90000 ms gives "1:30", and null
     * gives "0:00".
     */
    private fun formatPosition(position: Int?): String =
        position?.let { String.format(Locale.ENGLISH, "%d:%02d", it / 60000, (it / 1000) % 60) } ?: "0:00"

    private fun startPlayback(tag: Tag2, startPosition: Int = -1) {
        tag.getContentMedia()?.let { url ->
            try {
                // Cancels any earlier job first, so two polling loops never drive the same
                // control.
                playJob?.cancel()
                playJob = tagView.launch(Dispatchers.IO) {
                    // An existing player is reused, so pausing and playing again continues from
                    // the paused position; only the first play or a play after reset builds a new
                    // one.
                    if (mediaPlayer == null) {
                        val player = MediaPlayer().apply {
                            reset()
                            setDataSource(url)
                        }
                        try {
                            // Prepares synchronously, which is why this runs on the IO dispatcher
                            // rather than the main thread.
                            player.prepare()
                        } catch (e: Exception) {
                            // A failed prepare frees the new player and resets the control on the
                            // main thread, because stopPlayback touches views.
                            player.release()
                            withContext(Dispatchers.Main) { stopPlayback() }
                            return@launch
                        }
                        // Prepare can block for a while; if the job was cancelled meanwhile, the
                        // player is dropped instead of stored.
                        if (!isActive) {
                            player.release()
                            return@launch
                        }
                        mediaPlayer = player
                    }
                    mediaPlayer?.let {
                        it.start()
                        if (startPosition != -1) {
                            // Seeks only when a saved position was passed; -1 means start from the
                            // current position.
                            it.seekTo(startPosition)
                        }
                        // When the track finishes, stopPlayback is scheduled on the main thread
                        // through this coroutine's scope.
                        it.setOnCompletionListener {
                            launch(Dispatchers.Main) {
                                stopPlayback()
                            }
                        }
                    }

                    withContext(Dispatchers.Main) {
                        audioControl.progress = mediaPlayer?.currentPosition ?: 0
                        // Falls back to a maximum of 100 when no player exists.
                        audioControl.maxProgress = mediaPlayer?.duration ?: 100
                        // Loop ends when the player pauses or completes, or when cancellation
                        // interrupts the delay.
                        while (mediaPlayer?.isPlaying == true ) {
                            mediaPlayer?.let { mp ->
                                audioControl.progress = mp.currentPosition
                                audioControl.timer = formatPosition(mp.currentPosition)
                                audioControl.updateIcon()
                            }

                            delay(33) // Stick to 30 frames a second

                        }
                        // A cancelled job leaves the bar where it stopped; only a natural end
                        // fills it to the full duration.
                        if(!isActive) return@withContext
                        audioControl.progress = mediaPlayer?.duration ?: 100
                        audioControl.timer = formatPosition(mediaPlayer?.duration)
                    }
                }
            } catch (e: java.lang.Exception) {
                stopPlayback()
            }
        }
    }


    private fun stopPlayback() {
        // Resets the control's play state before stopping, whether called from the toggle,
        // completion or a failure.
        audioControl.applyPlayState(enabled = false)
        playJob?.cancel()
        playJob = null
        try {
            // Pauses rather than releases, so the prepared player and its position stay for the
            // next play.
            mediaPlayer?.pause()
        } catch (e: Exception) {
            DLog.error(TAG, "Could not pause mediaPlayer")
        }
    }

    override fun hide() = audioControl.gone()

    override fun saveState(outState: Bundle) {
        outState.putBoolean(KEY_PLAY_STATE, mediaPlayer?.isPlaying == true)
        // Stores -1 when no player exists, the same value startPlayback reads as no seek.
        outState.putInt(KEY_PLAY_POSITION, mediaPlayer?.currentPosition ?: -1)
    }

    override fun setClickListener(l: View.OnClickListener?) {}

    override fun applyHeightConstraint(cs: ConstraintSet) {
        with(cs) {
            // Spans the control vertically over the photo view and horizontally across the whole
            // parent.
            connect(R.id.audioControl, ConstraintSet.TOP, R.id.tagViewPhotoView, ConstraintSet.TOP)
            connect(
                R.id.audioControl,
                ConstraintSet.BOTTOM,
                R.id.tagViewPhotoView,
                ConstraintSet.BOTTOM
            )
            connect(
                R.id.audioControl,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(
                R.id.audioControl,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
        }
    }

    override fun onTagBound(tag: Tag2) {
        tagView.progressBar.gone()

        if(tagView.loadFully) {
            audioControl.animateVisible()
            // The listener captures this tag, so each bind replaces the previous one.
            audioControl.playToggleListener = { _, checked ->
                // only audio tags (type 5) react to the play toggle
                if (5 == tag.getType()) {
                    if (checked) {
                        startPlayback(tag)
                    } else {
                        stopPlayback()
                    }
                }
            }
            audioControl.muteToggleListener = { _, checked ->
                if (checked) {
                    // Volume changes reach only a player that already exists.
                    mediaPlayer?.setVolume(0f, 0f)
                } else {
                    mediaPlayer?.setVolume(1f, 1f)
                }
                audioControl.updateIcon()
            }
        }

        // With a bundle this is the saved position, or 0 when the key is missing because getInt
        // defaults to 0; with no bundle it is -1.
        val startPosition = savedState?.getInt(KEY_PLAY_POSITION) ?: -1
        if (tagView.autoPlay && tagView.isAttachedToWindow) {
            // Playback starts when the bundle saved it as playing or holds no play state; a bundle
            // saved with playing false, as after a user pause, returns here.
            if (!(savedState?.getBoolean(KEY_PLAY_STATE) == true || tagView.autoPlay && savedState?.containsKey(
                    KEY_PLAY_STATE
                ) != true)
            ) {
                return
            }
            startPlayback(tag, startPosition)
            // Marks the play button active so the control matches the playback just started.
            audioControl.playButton.activate()
        }
    }

    override fun loadTag(
        tag: Tag2,
        path: String,
        targetPath: Any,
        savedInstanceState: Bundle?
    ) {
        savedState = savedInstanceState
        onTagBound(tag)
    }

    override fun attachViews(fillScreen: Boolean) {
        // Added at index 0 with zero width and height; its placement comes from
        // applyHeightConstraint.
        tagView.addView(audioControl, 0, 0)
        if (fillScreen) {
            // In fill-screen mode the control takes bottom and side margins from system window
            // insets.
            audioControl.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM, Gravity.START, Gravity.END)
        }
    }

    override fun setCardStyle(enabled: Boolean) {}

    override fun reset() {
        stopPlayback()
        // Releasing and nulling forces the next startPlayback to build and prepare a fresh player.
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
