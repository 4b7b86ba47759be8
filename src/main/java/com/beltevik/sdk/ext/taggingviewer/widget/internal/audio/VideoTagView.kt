/*
 * Plays a video tag inside a TagView with a media2 MediaPlayer shown by a VideoView, and puts a
 * PlaybackControlsView below it for play, mute and seeking. The host calls attachViews and
 * applyHeightConstraint to place the two views in a vertical chain, then loadTag. When loadFully
 * is set, loadTag builds the player, and PlayerPreparedTask runs on the main thread once
 * preparation ends: on error it shows a not-found image, otherwise it reveals the views and wires
 * the controls through onTagBound. startPlayback and stopPlayback share mediaPlayer and
 * playbackJob, and saveState writes the flags that the prepared task reads back on reload.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.audio

import android.content.Context
import android.content.res.Configuration
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintSet
import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import androidx.media2.player.MediaPlayer
import androidx.media2.widget.MediaControlView
import androidx.media2.widget.VideoView
import app.concurrent.AppExecutors
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.taggingviewer.R
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.beltevik.sdk.ext.taggingviewer.widget.internal.PlaybackControlsView
import com.beltevik.sdk.ext.ui.applyCustomCardLook
import com.beltevik.sdk.ext.ui.keyLine2
import com.beltevik.sdk.ext.ui.removeCardLook
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.atLeast
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shows video tags inside a [TagView].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class VideoTagView(val tagView: TagView) : TagViewContract {

    private val context: Context
        get() = tagView.context
    /**
     * Sets the height of the control bar, which is five of these units in attachViews.
     */
    private val keyLine: Int = context.keyLine2()
    private val elevation: Int = context.resources.getDimensionPixelSize(R.dimen.fyu_standard_elevation)
    /**
     * applyHeightConstraint refers to this id. The view starts gone and is revealed only after the
     * player is prepared.
     */
    private var videoView = VideoView(context).apply {
        id = R.id.tagViewVideoView
        gone()
        setMediaControlView(MediaControlView(context), 1000L)
    }
    /**
     * applyHeightConstraint also uses this id to chain the bar under the video.
     */
    private var videoControl =
            PlaybackControlsView(context).apply {
                id = R.id.videoControl
                gone()
                elevation = this@VideoTagView.elevation.toFloat()
            }
    /**
     * Stays null until loadTag runs with loadFully set, so every other use goes through a safe
     * call.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The coroutine that polls the player position into the controls; each start replaces it.
     */
    private var playbackJob: Job? = null
    /**
     * attachViews reads this only in landscape.
     */
    var fullScreen: Boolean = false
    /**
     * Registered on the main-thread executor in loadTag and unregistered in reset. It returns the
     * controls to their start state on completion and marks them active when playing begins.
     */
    private val playerCallback: SessionPlayer.PlayerCallback = object : SessionPlayer.PlayerCallback() {
        override fun onPlaybackCompleted(player: SessionPlayer) {
            super.onPlaybackCompleted(player)
            videoControl.reset()
        }

        override fun onPlayerStateChanged(
            player: SessionPlayer,
            playerState: Int
        ) {
            super.onPlayerStateChanged(player, playerState)
            if (playerState == SessionPlayer.PLAYER_STATE_PLAYING) {
                videoControl.applyActiveState(enabled = true)
            }
        }
    }

    /**
     * Shows minutes and whole seconds. For example, 7500 ms gives "0:07", 90000 ms gives "1:30",
     * and null gives "0:00".
     */
    private fun formatTime(mp: Int?): String {
        // Integer division truncates and minutes are not capped: 3,725,000 ms gives "62:05".
        return if (mp != null) String.format(
            Locale.ENGLISH, "%d:%02d",
            mp / 60000, (mp / 1000) % 60
        ) else "0:00"
    }

    /**
     * A position of -1 keeps the current position. play() returns a future, and the listener runs
     * on the main thread once the play request completes; it then seeks, applies the mute state,
     * sets the bar's range and restarts polling.
     */
    private fun startPlayback(position: Long = -1) {
        mediaPlayer?.let { player ->
            player.play().addListener(Runnable {
                if (position != -1L)
                    player.seekTo(position, MediaPlayer.SEEK_CLOSEST)
                player.setPlayerVolume(if (videoControl.muted) 0f else player.maxPlayerVolume)
                videoControl.maxProgress = player.duration.toInt()
                // Cancels any earlier loop so only one coroutine writes progress to the controls.
                playbackJob?.cancel()
                playbackJob = tagView.launch(context = Dispatchers.Main) {
                    var playerProgress = player.currentPosition.toInt()
                    videoControl.progress = playerProgress

                    // Polls every 33 ms, about 30 updates a second, while the player reports
                    // PLAYING.
                    while (player.playerState == MediaPlayer.PLAYER_STATE_PLAYING) {
                        playerProgress = player.currentPosition.toInt()
                        videoControl.progress = playerProgress
                        videoControl.timer = formatTime(playerProgress)
                        videoControl.updateIcon()
                        delay(33)
                    }
                    // Reached without cancellation only when the player left PLAYING on its own.
                    // The bar is then filled to the full duration, playback stops and the player
                    // rewinds so the next play starts at 0.
                    if (isActive) {
                        playerProgress = player.duration.toInt()
                        videoControl.progress = playerProgress
                        videoControl.timer = formatTime(playerProgress)
                        // This cancels the running job itself, but seekTo below still runs because
                        // no suspension point follows.
                        stopPlayback()
                        player.seekTo(0)
                    }
                }
            }, AppExecutors.getMainThread())
        }
    }

    /**
     * The job is cancelled before pause() so the loop never sees the paused state and runs its
     * end-of-video branch, which would rewind to 0.
     */
    private fun stopPlayback() {
        videoControl.applyActiveState(enabled = false)
        playbackJob?.cancel()
        playbackJob = null
        mediaPlayer?.pause()
    }

    override fun attachViews(fillScreen: Boolean) {
        // addView takes a width and a height here. A width of 0 lets the start and end constraints
        // stretch each view across the parent.
        if (tagView.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            tagView.addView(videoView, 0, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            // A height of 0 lets the constraints size the video in landscape
            tagView.addView(videoView, 0, if (fullScreen) ViewGroup.LayoutParams.WRAP_CONTENT else 0)
        }
        tagView.addView(videoControl, 0, keyLine * 5)
    }

    /**
     * The top outline on the video and the bottom outline on the bar make the pair read as one
     * card with rounded outer corners.
     */
    override fun setCardStyle(enable: Boolean) {

        if (enable) {
            videoView.applyCustomCardLook(TopRoundOutline())
            videoControl.applyCustomCardLook(BottomRoundOutline())
        } else {
            videoView.removeCardLook()
            videoControl.removeCardLook()
        }
    }

    override fun loadTag(tag: Tag2, path: String, targetPath: Any, savedInstanceState: Bundle?) {
        // Without loadFully no player is created; onTagBound only hides the progress bar.
        if (tagView.loadFully) {
            videoView.requestFocus()
            // Hides the VideoView's own controls so PlaybackControlsView is the only visible
            // control set.
            videoView.mediaControlView?.gone()
            mediaPlayer = MediaPlayer(context).also {
                it.registerPlayerCallback(AppExecutors.getMainThread(), playerCallback)
            }
            // A String is parsed as a Uri and a File becomes a file Uri; any other type sets no
            // media item.
            when (targetPath) {
                is String -> {
                    val builder = UriMediaItem.Builder(Uri.parse(targetPath))
                    mediaPlayer?.setMediaItem(builder.build())
                }
                is File -> {
                    val builder = UriMediaItem.Builder(Uri.fromFile(targetPath))
                    mediaPlayer?.setMediaItem(builder.build())
                }
            }
            videoView.setViewType(VideoView.VIEW_TYPE_TEXTUREVIEW)
            videoView.setPlayer(mediaPlayer!!)
            // Preparation is asynchronous; the task runs on the main thread when the future
            // completes.
            mediaPlayer!!.prepare().addListener(
                PlayerPreparedTask(mediaPlayer!!, tag, savedInstanceState),
                AppExecutors.getMainThread()
            )

        } else {
            onTagBound(tag)
        }
    }

    override fun hide() {
        videoView.gone()
        videoControl.gone()
    }

    /**
     * Keeps the player created in that loadTag call together with its tag and saved state.
     */
    private inner class PlayerPreparedTask(
        private val player: MediaPlayer,
        private val tag: Tag2,
        private val savedState: Bundle?
    ) : Runnable {
        override fun run() {
            when (player.playerState) {
                // On error the video is swapped for a not-found image, and the controls stay
                // hidden.
                MediaPlayer.PLAYER_STATE_ERROR -> {
                    tagView.progressBar.gone()
                    videoView.gone()
                    tagView.photoView.visible()
                    tagView.photoView.setImageResource(R.drawable.fyu_not_found)
                    DLog.warn(TAG, "PlayerState == ERROR")
                }
                else -> {
                    tagView.launch(context = Dispatchers.Main) {
                        atLeast(500) {
                            videoControl.reset()
                            videoControl.animateVisible()
                            videoView.animateVisible()
                            onTagBound(tag)
                        }

                        // Bundle.getLong returns 0 for a missing key, so -1 is used only when
                        // there is no saved state at all.
                        val playbackPosition =
                            savedState?.getLong(
                                PLAY_POSITION_KEY
                            ) ?: -1L
                        // Playback starts only while attached. A saved playing flag resumes at the
                        // saved position. With autoPlay and no saved state, play starts where the
                        // player is. With autoPlay and a bundle lacking the flag, play starts at
                        // 0. A saved flag of false never autostarts.
                        if (tagView.isAttachedToWindow) {
                            if(savedState != null && savedState.getBoolean(PLAY_STATE_KEY)) {
                                startPlayback(playbackPosition)
                            } else {
                                if(tagView.autoPlay && savedState == null){
                                    startPlayback(playbackPosition)
                                } else if (tagView.autoPlay && savedState?.containsKey(PLAY_STATE_KEY) == false) {
                                    startPlayback(playbackPosition)
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * With no player this stores false and a position of -1.
     */
    override fun saveState(outState: Bundle) {
        outState.putBoolean(
            PLAY_STATE_KEY, mediaPlayer?.let {
                it.playerState == SessionPlayer.PLAYER_STATE_PLAYING
            } == true)
        outState.putLong(PLAY_POSITION_KEY, mediaPlayer?.currentPosition ?: -1)
    }

    override fun setClickListener(l: View.OnClickListener?) {
        videoView.setOnClickListener(l)
    }

    /**
     * The video runs from the parent top to the top of the bar, and the bar runs from the video
     * bottom to the parent bottom; both span start to end.
     */
    override fun applyHeightConstraint(cs: ConstraintSet) {
        cs.apply {
            connect(
                R.id.tagViewVideoView,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            connect(
                R.id.tagViewVideoView,
                ConstraintSet.BOTTOM,
                R.id.videoControl,
                ConstraintSet.TOP
            )
            connect(
                R.id.tagViewVideoView,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(
                R.id.tagViewVideoView,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            connect(
                R.id.videoControl,
                ConstraintSet.TOP,
                R.id.tagViewVideoView,
                ConstraintSet.BOTTOM
            )
            connect(
                R.id.videoControl,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(R.id.videoControl, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(
                R.id.videoControl,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            // A spread-inside chain pins the video to the parent top and the bar to the parent
            // bottom, so the video takes the space left above the fixed-height bar.
            addToVerticalChain(R.id.tagViewVideoView, ConstraintSet.PARENT_ID, R.id.videoControl)
            addToVerticalChain(R.id.videoControl, R.id.tagViewVideoView, ConstraintSet.PARENT_ID)
            setVerticalChainStyle(R.id.tagViewVideoView, ConstraintSet.CHAIN_SPREAD_INSIDE)
        }
    }

    override fun onTagBound(tag: Tag2) {
        tagView.progressBar.gone()
        if (tagView.loadFully) {
            tagView.photoView.gone()
            // Listeners are wired only when loadFully is set. The play toggle acts only when the
            // tag type is 4.
            videoControl.playToggleListener = { view, newState ->
                // 4 is the video tag type
                if (4 == tag.getType()) {
                    if (newState) {
                        startPlayback()
                    } else {
                        stopPlayback()
                    }
                }
            }
            // Falls back to full volume 1f if the player is gone when unmuting.
            videoControl.muteToggleListener = { view, isMuted ->
                mediaPlayer?.setPlayerVolume(if (isMuted) 0f else mediaPlayer?.maxPlayerVolume ?: 1f)
                videoControl.updateIcon()
            }
            // Dragging the bar seeks to the nearest frame at that millisecond.
            videoControl.progressChanged = { view, progress ->
                mediaPlayer?.seekTo(progress.toLong(), MediaPlayer.SEEK_CLOSEST)
            }
        }
    }


    /**
     * Each step has its own try, so close still runs if unregistering throws; stopPlayback goes
     * first so the poll loop stops before the player is released.
     */
    override fun reset() {
        stopPlayback()
        try {
            mediaPlayer?.unregisterPlayerCallback(playerCallback)
        } catch (e: Exception) {
            DLog.error(TAG, "Couldn't reset the player", e)
        }
        try {
            mediaPlayer?.close()
        } catch (e: Exception) {
            DLog.error(TAG, "Couldn't close the player", e)
        }
    }

    /**
     * Extends the rounded rect one radius below the view, so only the top corners are rounded.
     * With a radius of 16 px, the rect spans 0 to height + 16.
     */
    class TopRoundOutline : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val radius = view.resources.getDimension(R.dimen.fyu_standard_radius_medium)
            outline.setRoundRect(0, 0, view.width, (view.height + radius).toInt(), radius)
        }
    }

    /**
     * Starts the rounded rect one radius above the view, so only the bottom corners are rounded.
     */
    class BottomRoundOutline : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val radius = view.resources.getDimension(R.dimen.fyu_standard_radius_medium)
            outline.setRoundRect(0, -radius.toInt(), view.width, view.height, radius)
        }
    }

    companion object {
        private const val TAG = "VideoTagView"
        private const val PLAY_STATE_KEY = "KEY_PLAY_STATE"
        private const val PLAY_POSITION_KEY = "KEY_PLAY_POSITION"
    }
}
