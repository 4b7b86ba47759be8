package com.beltevik.sdk.share.upload

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDKException
import com.beltevik.sdk.common.ext.filter.chain.FilterChainParser
import com.beltevik.sdk.common.ext.filter.chain.gl.GlRenderer
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterList
import com.beltevik.sdk.common.ext.internal.FyuseDataSource
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.internal.DataSource2
import com.beltevik.sdk.common.internal.EncoderSelector
import com.beltevik.sdk.common.internal.coroutines.AppCoroutineScope
import com.beltevik.sdk.common.internal.coroutines.CodecConfigurator
import com.beltevik.sdk.processor.FyuseQuality
import beltevik.vislib.Fyuse
import beltevik.vislib.FyuseSlice
import beltevik.vislib.FyuseSliceVec
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.mtnwrw.pdqimg.ConversionService
import org.mtnwrw.pdqimg.DecompressionService
import org.mtnwrw.pdqimg.PDQImage

/**
 * Decodes the frames of a fyuse, applies its filters and encodes every slice of [slices] into
 * its own video file.
 *
 * Decoding runs in a coroutine alongside the encoding; the two sides hand two frame buffers back
 * and forth using semaphores.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal open class SliceEncoder(
  private val uploadDataManager: UploadDataManager,
  private val slices: FyuseSliceVec,
  private val callback: FyuseSlicer.SliceCallback,
  private val fyuse: Fyuse
) :
  AbstractUploadJob() {
  companion object {
    /**
     * The tag used for logging purposes in this class.
     */
    val TAG: String = SliceEncoder::class.java.simpleName

    /**
     * This is the number of nanoseconds in a second. This is used to calculate the timestamp of
     * the frames.
     */
    private const val NANOS_PER_SECOND = 1000000000L;

    const val FRAME_INTERVAL = 2
    const val DEQUEUE_TIMEOUT_US = 5000L
    const val MAX_QUEUE_SIZE = 100;

    private const val HEADER_SIZE: Int = 64

    /**
     * Calculates and returns the timestamp in nanoseconds of the given frame at 15 fps.
     *
     * @param frameIndex The frame index, where 0 is the first frame.
     * @return The timestamp of the frame.
     */
    @JvmStatic
    fun frameTimestamp(frameIndex: Int): Long {
      // The product is Long because NANOS_PER_SECOND is Long, so large frame indices do not
      // overflow Int. Frame 1 gives 66666666 ns and frame 15 gives exactly 1000000000 ns.
      return ((frameIndex * NANOS_PER_SECOND).toDouble() / 15f).toLong()
    }
  }


  private val width: Int

  private val height: Int

  private val codecConfig: EncoderSelector.EncoderProfile
  private var sliceIndex: Int = 0

  private var surface: SurfaceOutput? = null
  private var inputFilter: GlRenderer? = null
  private var previewBitmap: Bitmap? = null

  private var encoder: MediaCodec

  private var muxer: MediaMuxer? = null
  private var muxerStarted: Boolean = false
  private var trackIndex: Int = 0

  private var bufferIndex: Int = 0
  private var outputBufferIndex: Int = 0

  private val frameBuffers: ArrayList<FrameBuffer>
  private val bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()

  /**
   * Incremented for every encoded frame. It can be replaced with a shared counter through
   * [setFrameCounter].
   */
  private var frameCounter = AtomicInteger(0)
  private val startFrame: Int = fyuse.getStartFrame()
  /**
   * endFrame is inclusive. Both loops run while the index is at most getEndFrame().
   */
  private val endFrame: Int = min(fyuse.getFrameCount() - 1, fyuse.getEndFrame())

  private val dataSemaphore = Semaphore(0)
  /**
   * The decoder fills a buffer, releases dataSemaphore, switches buffers and then takes a
   * frameSemaphore permit. The one initial permit lets it fill both buffers before it has to wait
   * for the encoder.
   */
  private val frameSemaphore = Semaphore(1)


  private val filterChain = FilterList()

  init {
    val res = FyuseQuality.resolveProcessingSize(
      fyuse.getSize().width.toInt(), fyuse.getSize().height.toInt(),
      getProcessingQuality()
    )
    width = res.width
    height = res.height

    val videoBitrate = AbstractUploadJob.estimateAvcBitrate(width, height);

    // If the selection with both bitrates throws, the profile is selected again with only the
    // video bitrate.
    codecConfig = try {
      val audioBitrate = AbstractUploadJob.estimateHevcBitrate(width, height)
      EncoderSelector.selectEncoderProfile(width, height, videoBitrate, audioBitrate)
    } catch (ex: Exception) {
      EncoderSelector.selectEncoderProfile(width, height, videoBitrate)
    }
    encoder = createEncoder()

    filterChain.addAll(InternalFyuseUtils.loadFilters(fyuse, FilterChainParser()))
    // Two buffers let one frame be decoded while the other is being encoded.
    frameBuffers = arrayListOf(
      FrameBuffer(width, height),
      FrameBuffer(width, height),
    )
  }

  private val currentBuffer: FrameBuffer
    get() = frameBuffers[bufferIndex]

  private fun createEncoder(): MediaCodec {
    return try {
      MediaCodec.createByCodecName(codecConfig.codecInfo.name)
    } catch (ex: Exception) {
      try {
        // The second attempt repeats the same call. The error message reports the first exception.
        MediaCodec.createByCodecName(codecConfig.codecInfo.name)
      } catch (ex1: Exception) {
        throw FyuseSDKException("prepareEncoder failed creating encoder for MIME: ${codecConfig.codecInfo.name} Error: ${ex.message}")
      }
    }
  }

  public override suspend fun process(): Int {
    try {
      val ds = FyuseDataSource(uploadDataManager.getRawFile(), uploadDataManager.stabilizedFile)
      if (!ds.open(DataSource2.AccessMode.READ_ONLY, DataSource2.LockMode.NONE))
        return -1
      ds.openStream(0).use { stream ->
        val imageHeader = ByteArray(HEADER_SIZE)
        var bytesRead = stream.read(imageHeader, 0, imageHeader.size)
        if (bytesRead >= imageHeader.size)
          DecompressionService.getImageInformation(imageHeader)
      }
      return encodeFrames()
    } catch (ex: Throwable) {
      DLog.error(TAG, "Could not perform task", ex)
    }
    return -1
  }

  /**
   * A [FrameBuffer] holds the bitmap of one decoded frame together with the index of that frame
   * and whether it is ready to be encoded.
   */
  internal class FrameBuffer(val width: Int, val height: Int) {
    var ready: Boolean = false
    var frameIndex: Int = -1
      private set
    var bitmap: Bitmap =
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /**
     * Returns the bitmap, recreating it with the given size when that size differs from the size
     * this buffer was created with. The previous bitmap is not recycled.
     */
    fun resizeBitmap(width: Int, height: Int): Bitmap {
      if (this.width != width || this.height != height)
        bitmap =
          Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

      return bitmap;
    }

    fun assignFrame(frameIndex: Int) {
      this.frameIndex = frameIndex
      this.ready = true
    }

    fun recycleBitmap() {
      bitmap.recycle()
    }

    fun markConsumed() {
      ready = false
    }
  }

  ////////////////////////
  // Setters & Getters
  ////////////////////

  /**
   * Sets the input surface of the encoder.
   */
  fun setSurface(surface: SurfaceOutput?) {
    this.surface = surface
  }

  /**
   * Sets the bitmap that is drawn into the encoder for the next frame.
   */
  fun setPreviewBitmap(previewBitmap: Bitmap?) {
    this.previewBitmap = previewBitmap
  }

  /**
   * Replaces the counter that is incremented for every encoded frame.
   */
  fun setFrameCounter(frameCounter: AtomicInteger) {
    this.frameCounter = frameCounter
  }

  private fun startEncodeJob(): Job {
    return AppCoroutineScope.launch(Dispatchers.IO) {
      encodeLoop()
    }
  }

  /**
   * Decodes the frames from the start frame to the end frame into the output frame buffers and
   * hands each decoded frame over to the encoder.
   */
  private suspend fun encodeLoop() {
    setOutputBufferIndex(0)

    val ds = FyuseDataSource(uploadDataManager.getRawFile(), uploadDataManager.stabilizedFile)
    if (!ds.open(DataSource2.AccessMode.READ_ONLY, DataSource2.LockMode.NONE)) {
      DLog.error(TAG, "Cannot open datasource for transcoding")
      this.setCancelled(true)
      // Wakes the encoding loop, which may be blocked on dataSemaphore, so it does not wait
      // forever after the open fails.
      dataSemaphore.release()
      return
    }
    val imageHeader = ByteArray(HEADER_SIZE)
    var image: PDQImage? = null
    var frameIndex = this.startFrame
    while (frameIndex <= getEndFrame()) {
      if (isStopRequested) {
        this.setRunning(false)
        break
      }
      if (isCancelled) break

      // A buffer that is still ready has not been encoded yet. The loop repeats the same frame
      // index without waiting until encodeFrame clears the flag.
      if (frameBuffers[outputBufferIndex].ready) continue

      try {
        ds.openStream(frameIndex).let { s ->
          s.getChannel().use { channel ->
            val imgPos = channel.position()
            val headerReadBytes = s.read(imageHeader, 0, imageHeader.size)
            if (headerReadBytes >= imageHeader.size) {
              val info: DecompressionService.ImageInformation =
                DecompressionService.getImageInformation(imageHeader)
              val compressedBuffer: ByteBuffer = channel
                .map(FileChannel.MapMode.READ_ONLY, imgPos, info.StreamSize.toLong())
              // The image is allocated from the first frame's size and type and then reused for
              // every later frame.
              if (image == null) {
                image = PDQImage(info.Width, info.Height, info.ImageType)
              }
              DecompressionService.decompressImage(compressedBuffer, image!!)
              // For format 17 the UV channels are swapped only for the conversion. They are
              // swapped back at 299 so the reused image keeps its original order.
              if (image!!.getFormat() == 17) {
                image!!.swapUVChannels(false)
              }
              ConversionService.convertPDQImageToBitmap(
                image!!,
                frameBuffers[outputBufferIndex].resizeBitmap(image!!.width, image!!.height),
                false,
                true
              )
              if (image!!.getFormat() == 17) {
                image!!.swapUVChannels(false)
              }

              frameBuffers[outputBufferIndex].assignFrame(frameIndex)
            } else {
              DLog.error(TAG, "Cannot read image data")
              this.setCancelled(true)
            }
          }
        }
      } catch (ex: Throwable) {
        // A failed frame still advances the index and calls finishFrame, so the encoding side is
        // still woken for it.
        ex.printStackTrace()
        this.setCancelled(true)
      }
      frameIndex++
      finishFrame()
    }

    image?.close()
  }

  suspend fun acquireSemaphore(semaphore: Semaphore) {
    try {
      withContext(Dispatchers.IO) {
        semaphore.acquire()
      }
    } catch (ex: InterruptedException) {
      ex.printStackTrace()
    }

  }

  /**
   * The decoder releases the filled buffer first, then moves to the other buffer, and blocks only
   * after that. The encoder can therefore start on the first buffer while the next one is being
   * decoded.
   */
  suspend fun finishFrame() {
    dataSemaphore.release()
    outputBufferIndex = toggleIndex(outputBufferIndex)
    acquireSemaphore(frameSemaphore)
  }

  /**
   * Encodes the decoded frames into the slice files, starting a new encoder and muxer for every
   * slice. The muxer of a slice stays open until that slice has been encoded.
   *
   * @return 1 on success, 0 if a slice could not be started and -1 on failure or cancellation.
   */
  private suspend fun encodeFrames(): Int {
    var currentFrame: Int = slices.get(sliceIndex).start_frame

    // The first slice's encoder and muxer are set up before the decoding job starts, so a 0 result
    // never leaves a decoder running.
    encoder.release()
    if (!startSegment(sliceIndex)) return 0

    setCancelled(false)
    val job = startEncodeJob()

    var filterEnabled = filterChain.enabled
    // The enabled flag is restored only on the success path. Every early return leaves it false.
    filterChain.enabled = false

    var frameIndex = this.startFrame
    var framesEncoded = 0
    bufferIndex = 0
    var success = true
    while (frameIndex <= getEndFrame()) {
      if (isCancelled) {
        frameSemaphore.release()
        job.join()
        releaseEncoder()
        return -1
      }

      if (isStopRequested) setRunning(false)
      // The encoder is drained before setSuccess(false), because drainEncoder returns immediately
      // once the job is cancelled. Releasing frameSemaphore lets a decoder blocked in finishFrame
      // go on and see the cancellation.
      if (!isRunning()) {
        drainEncoder(true)
        setSuccess(false)
        frameSemaphore.release()
      }

      if (isCancelled) {
        success = false
        break
      }

      // Blocks until the decoder has handed over a frame.
      acquireSemaphore(dataSemaphore)

      if (prepareNextBitmap()) {
        encodeFrame(frameIndex)
        framesEncoded++
        currentFrame++
        frameIndex++

        callback.onSliceProgress(frameIndex - 1, getEndFrame() + 1)
        frameCounter.incrementAndGet()
      } else {
        DLog.error(TAG, "Got semaphore but no buffer")
        frameSemaphore.release()
        job.join()
        return -1
      }

      // currentFrame starts at the first slice's start_frame and counts every encoded frame.
      // end_frame is inclusive, so a slice from 0 to 29 ends after 30 frames. The counter is not
      // reset when the next slice starts.
      if (currentFrame > slices.get(sliceIndex).end_frame) {
        // we reached the end of the current slice
        val lastSlice = sliceIndex + 1 >= slices.size();
        // advanceSliceIndex calls setSuccess(true), which clears any cancellation before the next
        // slice starts.
        advanceSliceIndex(lastSlice)
        if (lastSlice) {
          success = true
          break
        }


        sliceIndex++

        if (sliceIndex < slices.size()) if (!startSegment(sliceIndex)) {
          setCancelled(true)
          frameSemaphore.release()
          job.join()
          return 0
        }

        // Restarts the drain interval count for the new slice's encoder.
        framesEncoded = 0
      } else
        drainIfEven(framesEncoded)
    }

    if (!success) {
      // Waits for the decoding job before the encoder is released.
      job.join()

      releaseEncoder()
      return -1
    }

    filterChain.enabled = filterEnabled

    job.join()
    // The decoding job can set the cancelled flag itself, so the flag is checked only after the
    // join.
    return if (!isCancelled) 1 else -1
  }

  private fun toggleIndex(index: Int): Int {
    // Flips between 0 and 1, the only two buffer indices.
    return index xor 1
  }

  /**
   * Selects a ready frame buffer, preferring the one that holds the lower frame index, and makes
   * its bitmap the preview bitmap. If the selected buffer is not ready, the other one is tried.
   *
   * @return True if a preview bitmap is available, false otherwise.
   */
  fun prepareNextBitmap(): Boolean {
    bufferIndex = pickBestBufferIndex()
    if (!currentBuffer.ready) {
      bufferIndex = toggleIndex(bufferIndex)
      if (currentBuffer.ready) previewBitmap = currentBuffer.bitmap
    } else {
      previewBitmap = currentBuffer.bitmap
    }
    return currentBuffer.ready
  }

  private fun pickBestBufferIndex(): Int {
    return if (frameBuffers[0].ready && frameBuffers[1].ready) {
      // When both buffers are ready, the one with the lower frame index is chosen so that frames
      // are encoded in order. Equal indices select buffer 1.
      if (frameBuffers[0].frameIndex >= frameBuffers[1].frameIndex) 1 else 0
    } else bufferIndex
  }

  /**
   * Finishes the current slice: drains and releases the encoder, recycles the bitmaps after the
   * final slice and reports the finished slice to the callback.
   *
   * @param finalSegment A boolean indicating if this is the final segment or not.
   */
  open fun advanceSliceIndex(finalSegment: Boolean = false) {
    setSuccess(true)
    drainEncoder(true)
    releaseEncoder()
    if (finalSegment) recycleBitmaps()

    callback.onSliceDone(sliceIndex)
  }

  /**
   * Marks the job as cancelled when [flag] is false and as not cancelled otherwise.
   *
   * @param flag A boolean indicating if the encoding was successful or not.
   */
  fun setSuccess(flag: Boolean) {
    // Success and cancellation share one flag: success means not cancelled.
    this.setCancelled(!flag)
  }

  fun drainIfEven(numFramesRead: Int) {
    // With FRAME_INTERVAL 2 this drains after frames 2, 4, 6 and so on. Zero is excluded.
    if (numFramesRead % FRAME_INTERVAL == 0 && numFramesRead > 0) drainEncoder(false)
  }

  /**
   * Drains the encoder. This method is called when the encoder is finished encoding the slice, or
   * for every 'FRAME_INTERVAL' frames that are encoded. The method is responsible for draining the
   * encoder and writing the data to the muxer.
   *
   * @param endOfStream A boolean indicating if this is the end of the stream or not.
   */
  fun drainEncoder(endOfStream: Boolean) {
    synchronized(this) {
      if (isCancelled) return
      // With surface input, end of stream is signalled on the codec rather than through an input
      // buffer.
      if (endOfStream) encoder.signalEndOfInputStream()
      var encoderOutputBuffers = encoder.outputBuffers
      val ab: AtomicBoolean = AtomicBoolean(true)
      while (ab.get()) {
        val encoderStatus: Int = encoder!!.dequeueOutputBuffer(bufferInfo!!, DEQUEUE_TIMEOUT_US)
        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
          // Without end of stream, draining stops as soon as no output is available. With end of
          // stream it keeps polling until a buffer carries the end-of-stream flag.
          if (!endOfStream) ab.set(false)
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          encoderOutputBuffers = encoder.outputBuffers
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // Only one track is added per muxer. startSegment resets muxerStarted for every new
          // muxer.
          if (muxerStarted) throw RuntimeException("format changed twice")
          try {
            if (muxer != null) {
              trackIndex = muxer!!.addTrack(encoder!!.outputFormat)
              muxer!!.start()
              muxerStarted = true
            } else DLog.error(
              TAG, "No muxer object to write data to"
            )
          } catch (e: IllegalStateException) {
            DLog.error(TAG, "error getting the output format")
          }
        } else if (encoderStatus < 0) {
          DLog.warn(
            TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus
          )
        } else {
          // MediaCodec#Encoding
          val encodedData: ByteBuffer =
            encoderOutputBuffers[encoderStatus] ?: throw RuntimeException(
              "encoderOutputBuffer " + encoderStatus +
                  " was null")
          // Buffers with size 0 carry only flags and are not written to the muxer.
          if ((bufferInfo!!.size != 0)) {
            encodedData.position(bufferInfo!!.offset)
            encodedData.limit(bufferInfo!!.offset + bufferInfo!!.size)
            if (muxer != null) {
              muxer!!.writeSampleData(trackIndex, encodedData, bufferInfo!!)
            } else DLog.error(
              TAG, "No muxer object to write sample data to"
            )
          }

          // Every dequeued buffer goes back to the codec, whether or not it was written.
          encoder!!.releaseOutputBuffer(encoderStatus, false)
          if ((bufferInfo!!.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            if (!endOfStream) DLog.warn(
              TAG, "reached end of stream unexpectedly"
            )
            ab.set(false)
          }
        }
      }
    }
  }


  /**
   * Is called when the slicer is preparing to do a segment encode. The method creates and
   * configures the encoder, its input surface and the muxer and starts the encoder.
   *
   * @param segmentIndex The index of the segment that is being encoded.
   * @return False if the job is cancelled or the encoder could not be started.
   */
  fun startSegment(segmentIndex: Int): Boolean {
    // The slice file is created before the cancellation check, so a cancelled start still creates
    // it.
    val file: File = uploadDataManager.createSliceFile(segmentIndex)
    synchronized(this) {
      if (isCancelled) return false

      encoder = createEncoder()
      // The same format object is changed and reused for every slice.
      val format: MediaFormat? = codecConfig.format
      format!!.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
      )
      // 15 fps matches the timestamps produced by frameTimestamp. With an I-frame interval of 1,
      // that gives a key frame every 15 frames.
      format.setFloat(MediaFormat.KEY_FRAME_RATE, 15f)
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
      format.setInteger(
        MediaFormat.KEY_BITRATE_MODE,
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
      )

      CodecConfigurator.configure(
        encoder,
        format,
        null,
        MediaCodec.CONFIGURE_FLAG_ENCODE
      )

      try {
        // MediaCodec requires the input surface to be created after configure and before start.
        val s = SurfaceOutput(encoder.createInputSurface())

        inputFilter = GlRenderer(s.context, s.display, s.getSurface(), width, height)
        // The renderer takes the filter list as it is when each slice starts.
        inputFilter!!.applyFilters(filterChain)

        surface = s
      } catch (ex: Throwable) {
        DLog.error(TAG, "Could not create the InputSurface", ex)
        throw ex
      }

      try {
        encoder.start()
      } catch (ex: Exception) {
        DLog.error(TAG, "Could not start the Encoder", ex)
        encoder.release()
        surface?.release()
        surface = null
        return false
      }

      try {
        muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      } catch (e: IOException) {
        e.printStackTrace()
        muxer = null
        releaseEncoder()
        return false
      }
      // -1 means no track yet. The track is added when the first output format change arrives.
      trackIndex = -1
      muxerStarted = false
    }

    // Makes this slice's EGL surface current on the calling thread, so later drawing in
    // encodeFrame goes to the new encoder.
    surface?.makeCurrent()
    return true
  }

  /**
   * Draws the preview bitmap into the encoder surface with the timestamp of the given frame and
   * hands the current buffer back to the decoder.
   *
   * @param frameId The id of the frame to encode.
   */
  fun encodeFrame(frameId: Int) {
    inputFilter?.drawBitmap(previewBitmap)
    // The timestamp comes from the frame index, not from the slice, so timestamps keep increasing
    // across slices.
    surface?.setPresentationTime(frameTimestamp(frameId))
    surface?.swapBuffers()
    val frameBuffer = currentBuffer
    // The buffer is cleared and its permit returned only after swapBuffers, so the decoder cannot
    // overwrite a bitmap that is still being drawn.
    frameBuffer.ready = false
    frameSemaphore.release()
    bufferIndex = toggleIndex(bufferIndex)
  }

  /**
   *  Encapsulates the process of releasing all the resources used by the encoder. This is mainly:
   *  the `MediaCodec` , the 'SurfaceOutput' and the 'MediaMuxer' objects.
   *
   */
  fun releaseEncoder() {
    synchronized(this) {
      try {
        encoder.stop()
        encoder.release()
      } catch (ex: IllegalStateException) {
        ex.printStackTrace()
      }
      if (surface != null) surface!!.release()

      if (muxer != null) {
        try {
          // MediaMuxer.stop throws IllegalStateException if the muxer was never started, for
          // example when no output format arrived.
          muxer!!.stop();
        } catch (e: IllegalStateException) {
          DLog.error(TAG, "Tried to stop `mMuxer` " + e.message)
        }

        try {
          muxer!!.release()
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }
  }

  fun recycleBitmaps() {
    previewBitmap?.recycle()
    for (buffer in frameBuffers) buffer.recycleBitmap()
  }

  fun setOutputBufferIndex(index: Int) {
    outputBufferIndex = index
  }

  fun setSliceIndex(index: Int) {
    sliceIndex = index
  }

  fun setBufferIndex(index: Int) {
    bufferIndex = index
  }

  fun getBufferIndex(): Int {
    return bufferIndex
  }

  val isStopRequested: Boolean
    get() = callback.isCancelled()

  fun getSliceIndex(): Int {
    return sliceIndex
  }

  fun getCurrentSlice(): FyuseSlice {
    return slices.get(sliceIndex)
  }

  fun getFyuse(): Fyuse {
    return fyuse
  }

  fun getCallback(): FyuseSlicer.SliceCallback {
    return callback
  }

  fun getSurface(): SurfaceOutput? {
    return surface
  }

  fun getPreviewBitmap(): Bitmap? {
    return previewBitmap
  }

  fun getOutputBuffer(): FrameBuffer {
    return frameBuffers[outputBufferIndex]
  }

  fun getOutputBufferIndex(): Int {
    return outputBufferIndex
  }

  fun getStartFrame(): Int {
    return startFrame
  }

  open fun getEndFrame(): Int {
    return endFrame
  }

  fun getSlices(): FyuseSliceVec {
    return slices
  }

  fun getUploadDataManager(): UploadDataManager {
    return uploadDataManager
  }

  fun getFilterChain(): FilterList {
    return filterChain
  }

  fun getDataSemaphore(): Semaphore {
    return dataSemaphore
  }

  fun getFrameCounter(): AtomicInteger {
    return frameCounter
  }

  private fun getProcessingQuality() = callback.getQuality()

}
