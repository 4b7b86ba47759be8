/*
 * Records microphone audio as AAC into the fragment's audioFile while a countdown and progress bar
 * run. Setup happens on the IO dispatcher and leaves the recorder on the fragment; on success the
 * screen stays on, rotation is locked, each tick updates the UI on Main, and finishRecording
 * follows.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.media.MediaRecorder
import android.view.View
import com.beltevik.sdk.ext.utils.keepScreenOn
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun CaptureAudioTagFragment.recordingTimerLoop() {
  withContext(Dispatchers.IO) {
    val recorder =
      MediaRecorder().apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioEncodingBitRate(128000)
        setAudioSamplingRate(44100)
        setOutputFile(audioFile.absolutePath)
      }
    try {
      this@recordingTimerLoop.recorder = recorder
      recorder.prepare()
      recorder.start()
      recordingStartTime = System.currentTimeMillis()
    } catch (ex: Exception) {
      recorder.release()
      this@recordingTimerLoop.recorder = null
    }
  }
  // This is the fragment's field, null exactly when prepare or start threw, since the catch
  // releases the recorder and clears it.
  if (recorder != null) {
    recordingProgress.isEnabled = true
    timerText.visibility = View.VISIBLE
    requireActivity().keepScreenOn()
    requireActivity().lockScreenOrientation()
    // 300 ticks of about 33 ms each count down the ten-second recording
    for (i in 0..299) {
      // Whole seconds left; e.g. 4,200 ms elapsed gives 10 - 4 = 6, shown as 0:06.
      val text =
        String.format(
          Locale.ENGLISH,
          "0:%02d",
          10 - ((System.currentTimeMillis() - recordingStartTime) / 1000)
        )
      withContext(Dispatchers.Main) {
        timerText.text = text
        recordingProgress.setProgress(300f - i)
      }
      delay(33)
    }
    finishRecording()
  } else {
    recordingProgress.isEnabled = true
  }
}
