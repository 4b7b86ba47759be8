/*
 * Builds the capture metadata object for one recording and keeps it for later checks and output.
 * configureFyuse fills a new object from the recording result, camera properties and frame list,
 * then stores it through setFyuse. hasMatchingFrameCount, getFrameRate and createThumbnail read
 * that stored object, so they should run after configureFyuse or setFyuse: before that the first
 * returns false and the second returns 0.0. getOrCreateFyuse reuses the stored object or makes a
 * fresh one, stamps it and attaches it. File locations and saving come from the superclass.
 */
package com.beltevik.sdk.camerax.internal.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Range

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import com.beltevik.sdk.camerax.internal.plugins.fyuse.FyuseRecordingMode
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.Size
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.common.ext.internal.util.FyuseSetup
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.ext.internal.util.Mp4Util
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.common.internal.coroutines.UdiUtil
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented

import beltevik.vislib.Convexity
import beltevik.vislib.Date
import beltevik.vislib.Fyuse
import beltevik.vislib.FyuseContainerType
import beltevik.vislib.FyuseFrameInformation
import beltevik.vislib.FyuseFrameInformationVec
import beltevik.vislib.FyuseRecordingLogic
import beltevik.vislib.FyuseSize

import java.io.File
import java.io.IOException

import proguard.KeepName

/**
 * [FyuseDataManager] subclass that sets up capture specific metdata
 */
@KeepName
@Instrumented
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CameraDataManager(dst: File?) : FyuseDataManager(dst) {

  private var fyuse: Fyuse? = null

  /**
   * Returns true if # of frames from the encoded movie matches frames captured during recording
   */
  fun hasMatchingFrameCount(): Boolean {
    // With no stored metadata this returns false without reading the video. Otherwise it compares
    // the frames counted in the encoded video file with the frame count held in the metadata.
    return if (fyuse != null) {
      val frameCount = Mp4Util.countFrames(videoFile())
      frameCount == fyuse?.getFrameCount()
    } else {
      false
    }
  }

  /**
   * Builds the capture [Fyuse] metadata and attaches it to this manager.
   */
  fun configureFyuse(
    result: FyuseRecordingLogic.StopRecordingResult?,
    recordingMode: FyuseRecordingMode?,
    captureSize: Size,
    processedSize: Size,
    cameraFrameRate: Range<Int>?,
    sensorOrientation: Int,
    isBackCamera: Boolean,
    rollingShutterSkew: Double,
    horizontalFieldOfView: Double,
    maxNumberOfFramesToKeep: Int,
    frameTimestampList: List<FyuseFrameInformation>,
    motionDataListEntries: Int,
    activeValidators: Array<String>?,
  ): CameraDataManager {
    val captureSizeFyuse = FyuseSize(captureSize.width.toDouble(), captureSize.height.toDouble())
    // The sensor orientation is multiplied by 90, so 1 is stored as 90. The front camera
    // (isBackCamera false) is marked as mirrored.
    fyuse = FyuseSetup.create().apply {
      // Fyuse capture metadata
      setOrientation(sensorOrientation * 90)
      setMirrored(!isBackCamera) // whether it should flip horizontally or not
      setCaptureSize(captureSizeFyuse)
      // The processed size is applied only while the new object still reports 0 x 0, so a non-zero
      // size it already holds is kept.
      if (getProcessedSize().height == 0.0 && getProcessedSize().width == 0.0) {
        val processedSizeFyuse = FyuseSize(processedSize.width.toDouble(), processedSize.height.toDouble())
        setProcessedSize(processedSizeFyuse)
      }
      // The frame count comes from the same list that fills the frame information vector below, so
      // the two always agree.
      setNumberOfFrames(frameTimestampList.size)

      val frameList = FyuseFrameInformationVec()
      for (fyuseFrameInformation in frameTimestampList) {
        frameList.add(fyuseFrameInformation)
      }
      setFrameInformation(frameList)
      // A null mode, or any mode besides the six listed, leaves the recording mode unset.
      if (recordingMode != null) {
        when (recordingMode) {
          FyuseRecordingMode.MANUAL -> setRecordingMode("manual")
          FyuseRecordingMode.STAB3D -> setRecordingMode("stab3d")
          FyuseRecordingMode.PORTRAIT -> setRecordingMode("portrait")
          FyuseRecordingMode.TURNTABLE -> setRecordingMode("turntable")
          FyuseRecordingMode.CARV2 -> setRecordingMode("carv2")
          FyuseRecordingMode.PERSONV2 -> setRecordingMode("personv2")
          else -> {}
        }
      }
      setActiveValidators(activeValidators)
      setSdkVersion(FyuseSDK.getVersion())
      setDeviceModel(FileUtils.getDeviceName()) // phone make and model

      // Fyuse motion metadata
      setMotionDataEntries(motionDataListEntries)
      setMotionDataFileName("motion.dat")
      // Each motion value falls back to 0 when the result or its field is null.
      setMotionDirectionX(result?.direction_x?.toFloat() ?: 0.0f)
      setMotionDirectionY(result?.direction_y?.toFloat() ?: 0.0f)
      // CONVEX is stored as -1, CONCAVE as 1, and anything else, including a null result, as 0.
      setConvexity(
        when (result?.convexity) {
          Convexity.CONVEX -> -1.0f
          Convexity.CONCAVE -> 1.0f
          else -> 0.0f
        }
      )
      setGravityX(result?.gravity_x?.toFloat() ?: 0.0f)
      setGravityY(result?.gravity_y?.toFloat() ?: 0.0f)

      // setup blurScore
      setBlurScoreMode(result?.blur_score_mode?.name ?: "")
      // Without a result, the blur score mode is an empty name and the size is 0 x 0.
      setBlurScoreSize(FyuseSize(result?.blur_score_width?.toDouble() ?: 0.0, result?.blur_score_height?.toDouble() ?: 0.0))

      // Configure the default camera algorithm params
      setMaxNumberOfFramesToKeep(maxNumberOfFramesToKeep)
      // These algorithm parameters are fixed constants. Only the frames-to-keep limit above comes
      // from the caller.
      setFrameSkip(5)
      // STICHING
      setStitchingMaxFeatures(100)
      setStitchingImageWidth(320)
      setStitchingMinInliers(200)
      setStitchingLevels(1)
      setStitchingWindowSize(40)
      setStitchingThreshold(0.5f)
      // INTERPOLATION
      setInterpolationMaxFeatures(100)
      setInterpolationImageWidth(320)
      setInterpolationLevels(3)
      setInterpolationWindowSize(34)
      // BUNDLER
      setBundlerIterations(10)
      setBundlerMinTrackLength(15)
      setBundlerMaxTrackLength(15)
      setBundlerTolerance(0.01f)
      // MOTION INTEGRATION
      setMotionIntegrationWeight(0.85f)

      setLoopClosureEnabled(false)
      setStabilizationEnabled(true)
      setDenseTrackingEnabled(false)

      // A value of -1.0 means "not set": the call is skipped and the object keeps its own default.
      if (rollingShutterSkew != -1.0) {
        setRollingShutterSkew(rollingShutterSkew)
      }
      if (horizontalFieldOfView != -1.0) {
        setHorizontalFieldOfView(horizontalFieldOfView)
      }

      val createdAt = Date()
      // Milliseconds are divided by 1000 to give seconds with a fraction, so 1500 ms becomes 1.5.
      createdAt.setTimestamp(System.currentTimeMillis().toDouble() / 1000)
      setCreatedAt(createdAt)

      // If the frame-rate range is null, the minimum and maximum frame rates stay unset.
      if (cameraFrameRate != null) {
        setMinFrameRate(cameraFrameRate.lower.toInt())
        setMaxFrameRate(cameraFrameRate.upper.toInt())
      }
    }
    // The object is stored through setFyuse, which returns this manager so calls can be chained.
    return this.setFyuse(fyuse)
  }

  @VisibleForTesting
  fun setFyuse(fyuseClass: Fyuse?): CameraDataManager {
    // This replaces any earlier object. Passing null clears it, after which the readers return
    // false or 0.0.
    this.fyuse = fyuseClass
    return this
  }

  /**
   * Returns the fyuse frame rate if it was available, else it will return zero.
   */
  fun getFrameRate(): Double {
    // The frame count is divided by the span between the first and last frame timestamps, so 30
    // frames over 1.0 s gives 30. A missing object or frame list gives 0.0, and runCatching turns
    // any exception (such as indexing an empty list) into 0.0.
    return kotlin.runCatching {
      fyuse?.getFrameInformation()?.let {
        fyuse?.getFrameCount()?.toDouble()?.div(
          it.get(it.size - 1).getTimestamp() - it.get(0).getTimestamp(),
        )
      }
    }.getOrDefault(0.0) ?: 0.0
  }

  /**
   * This saves through the superclass with the RECORDED container type.
   */
  fun saveAsRecorded() = saveAs(FyuseContainerType.RECORDED)

  /**
   * Returns [Fyuse] if it exists, else it will create a new [Fyuse] object. The returned object is attached.
   */
  fun getOrCreateFyuse(): Fyuse {
    // The UDI is stamped on every call, even when the stored object is reused. A newly created
    // object is attached here but not stored in fyuse.
    val newFyuse = fyuse ?: FyuseSetup.create()
    newFyuse.setUdi(UdiUtil.appendUdi(FYUSE_V3_MAGIC))
    attachFyuse(newFyuse)
    return newFyuse
  }

  /**
   * Create a thumbnail using the video file .
   *
   * @return true if successful, false on failure
   */
  fun createThumbnail(): Boolean {
    // add thumbnail derived from the video
    val file = thumbnailFile()
    var bitmap: Bitmap? = null
    // If a thumbnail file already exists, it is decoded instead of extracting a frame from the
    // video.
    if (file.exists()) {
      bitmap = BitmapFactoryInstrumentation.decodeFile(file.absolutePath)
    } else {
      // The frame closest to time 0 is taken. Runtime exceptions are swallowed and leave bitmap
      // null, and release is attempted in every case.
      val mmr = MediaMetadataRetriever()
      try {
        mmr.setDataSource(videoFile().absolutePath)
        bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST)
      } catch (ignore: RuntimeException) {
      } finally {
        try {
          mmr.release()
        } catch (ignore: RuntimeException) {
        }
      }
    }
    if (bitmap == null) {
      DLog.error(TAG, "Can not retrieve the bitmap from the video")
      return false
    }
    // The bitmap is rotated using the stored metadata's gravity before it is saved.
    val rotatedBitmap = InternalFyuseUtils.rotateByGravity(bitmap, fyuse)
    // Only an IOException is turned into false; any other exception from saving propagates to the
    // caller.
    try {
      saveThumbnail(rotatedBitmap, fyuse)
      return true
    } catch (e: IOException) {
      DLog.error(TAG, "Unable to create the thumbnail", e)
      return false
    }
  }

  companion object {
    private val TAG = CameraDataManager::class.java.simpleName
  }
}
