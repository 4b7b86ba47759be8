/*
 * Runs an H.264 encoder on its own thread and writes its output into an MPEG-4 file through
 * MediaMuxer. The caller sets options and a target file, calls start() and then waitForReady().
 * run() sets up the codec, the muxer and a handler thread that receives the asynchronous codec
 * callbacks. It then loops under `lock`, letting subclasses feed frames through awaitFrame() and
 * encodeAvailableFrames() while `recording` is set. stopRecording() and quit() set flags under
 * `lock` and block until the loop or the teardown wakes them. The flags are shared between caller
 * threads, the encoder thread and the callback thread, and the muxer track starts from the first
 * output format or output buffer.
 */
package com.beltevik.sdk.common.ext.internal.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.EncoderSelector;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import proguard.KeepLib;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class  BaseMPEGEncoder extends Thread {
   protected static final String TAG = "MPEnc";
   public static final String MIME_TYPE = "video/avc";

   protected float frameRate = 15;
   protected Surface inputSurface = null;
   protected MediaCodec codec = null;
   private MediaMuxer muxer = null;
   private boolean stopRequested = false;
   protected int iFrameInterval = 1;
   /**
    * Monitor held by the run loop for each iteration; stopRecording() and quit() wait on it, and
    * the loop or releaseResources() wakes them with notifyAll().
    */
   final Object lock = new Object();

   /**
    * Set on the callback thread when a buffer carries END_OF_STREAM or the codec reports an error;
    * run() polls it before finalizing the muxer.
    */
   private boolean outputEndReached = false;
   /**
    * Makes signalEndOfStream() run at most once per stop, even though the stop branch repeats on
    * every loop iteration.
    */
   private boolean endOfStreamSignaled = false;
   /**
    * Stays -1 until startMuxerTrack() adds the track.
    */
   private int trackIndex = -1;

   protected int inputFrameCount = 0;
   private int outputFrameCount = 0;

   protected boolean valid = false;
   private boolean muxerStarted = false;

   /**
    * Starts with no permits; run() releases one after setup succeeds and one in its catch, so
    * waitForReady() also returns when setup fails.
    */
   private Semaphore readySignal = new Semaphore(0);
   protected boolean recording = false;
   protected boolean useSurfaceInput = false;

   private boolean stopping = false;

   protected File targetFile;
   protected boolean flipped = false;
   protected boolean subclassFlag;

   protected float watermarkAlpha = 0f;
   protected Bitmap watermarkBitmap = null;
   protected boolean recycleWatermark = true;

   /**
    * outputFrameCount grows only when an output buffer's timestamp differs from this one, so
    * several buffers sharing a timestamp count as one frame.
    */
   private long lastPresentationTimeUs = -1;

   protected int videoWidth;
   protected int videoHeight;
   int textureWidth;
   int textureHeight;

   /**
    * Null until a bitrate setter is called, and passed to EncoderSelector as it is.
    */
   @Nullable
   private Integer primaryBitrate;
   @Nullable
   private Integer secondaryBitrate;
   @Nullable
   private Integer bitrateMode;


   /**
    * The codec callbacks run on this thread's looper, so samples reach the muxer off the encoder
    * thread.
    */
   private HandlerThread muxerThread;
   private Handler muxerHandler;


   public BaseMPEGEncoder(@NonNull String threadName) {
      super(threadName);
   }

   /**
    * The video size starts out equal to the texture size.
    */
   public BaseMPEGEncoder(@NonNull String threadName, int texW, int texH) {
      super(threadName);
      textureWidth = texW;
      textureHeight = texH;
      videoWidth = textureWidth;
      videoHeight = textureHeight;
   }

   /**
    * Registered in setupEncoder(); every method here runs on muxerThread, not on the encoder
    * thread.
    */
   private MediaCodec.Callback codecCallback = new MediaCodec.Callback() {


      @Override
      public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
         BaseMPEGEncoder.this.onInputBufferReady(codec, index);
         DLog.debug(TAG, "input buffer " + index);
      }

      @Override
      public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index,
            @NonNull MediaCodec.BufferInfo info) {
         DLog.debug(TAG, "output buffer available " + index);

         // If no format change has started the muxer yet, the first output buffer starts the track
         // with the codec's current output format. Without a muxer, the buffer is only logged and
         // then released below.
         if (!muxerStarted) {
            if (muxer != null) {
               // TODO: What if audio is involved?
               startMuxerTrack(null);
            } else {
               DLog.warn(TAG, "Got output buffer with id " + index + " and size " + info.size +
                     ", but muxer is not setup yet.");
            }
         }

         // Empty buffers, such as a bare end-of-stream buffer, and buffers that arrive before the
         // muxer starts are not written. Example: two buffers both stamped 66666 us raise
         // outputFrameCount once.
         if (info.size > 0 && muxerStarted) {
            if (info.presentationTimeUs != lastPresentationTimeUs) {
               lastPresentationTimeUs = info.presentationTimeUs;
               outputFrameCount++;
            }

            ByteBuffer buffer = BaseMPEGEncoder.this.codec.getOutputBuffer(index);

            if (buffer != null) {
               DLog.debug(TAG, "Writing frame " + (outputFrameCount - 1) + " of size " +
                     info.size + " and offset " + info.offset + " with pt " +
                     info.presentationTimeUs + " to track " + trackIndex);
               // A failed write is only logged; the stream goes on and the buffer is still
               // released below.
               try {
                  muxer.writeSampleData(trackIndex, buffer, info);
               } catch (Exception ex) {
                  DLog.error(TAG, "MediaMuxer error: " + ex.getMessage());
                  ex.printStackTrace();
               }
            } else {
               DLog.error(TAG, "Got a null buffer from the mediacoder, not writing frame.");
            }
         }

         if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

            outputEndReached = true;
         }

         // Every output buffer goes back to the codec whatever happened above; the codec has only
         // a limited set of output buffers.
         try {
            BaseMPEGEncoder.this.codec.releaseOutputBuffer(index, false);
         } catch (Exception ex) {
            DLog.error(TAG, "MediaCodec error: " + ex.getMessage());
            ex.printStackTrace();
         }
      }

      @Override
      public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
         DLog.error(TAG, "MediaCodec error code " + e.getErrorCode() +
               " call Jack Bauer and tell him: " + e.getMessage());
         // No further output will come, so the run loop ends and the resources are released.
         outputEndReached = true;
         stopRequested = true;
      }

      @Override
      public void onOutputFormatChanged(@NonNull MediaCodec codec,
            @NonNull MediaFormat format) {
         // TODO: What if audio is involved?
         if (!muxerStarted && muxer != null) {
            startMuxerTrack(format);
         } else {
            DLog.error(TAG, "Output format set without muxer setup");
         }
      }

      // Adds the single video track and starts the muxer; muxerStarted stops both callbacks from
      // doing it twice.
      private void startMuxerTrack(@Nullable MediaFormat format) {
         // configure a new track and start the muxer.
         if (format == null) {
            // Use the codec's current output format
            trackIndex = muxer.addTrack(codec.getOutputFormat());
         } else {
            trackIndex = muxer.addTrack(format);
         }
         muxer.start();
         muxerStarted = true;
      }
   };

   private void setupMuxer(File location) throws IOException {
      muxer = new MediaMuxer(location.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
   }

   /**
    * Picks a codec through EncoderSelector using both bitrates, then builds and checks the format,
    * creates the muxer and the callback thread, and configures and starts the codec. The callback
    * must be set before configure(), and an input surface can only be created between configure()
    * and start().
    */
   private synchronized void setupEncoder() throws IOException {
      inputFrameCount = 0;
      outputFrameCount = 0;

      EncoderSelector.EncoderProfile encoderProfile = EncoderSelector.selectEncoderProfile(
            videoWidth, videoHeight,
            primaryBitrate, secondaryBitrate);


      try {
         this.codec = MediaCodec.createByCodecName(encoderProfile.getCodecInfo().getName());
      } catch (Exception e) {
         DLog.warn(TAG, "setupEncoder failed creating encoder: " +
               encoderProfile.getCodecInfo().getName() +  " Error: " + e.getMessage());
      }

      // The retry passes only the primary bitrate; if this create also throws, the exception
      // reaches run()'s catch.
      if (this.codec == null) {

         // Try Again with the default encoder
         encoderProfile = EncoderSelector.selectEncoderProfile(
               videoWidth, videoHeight,
               primaryBitrate);

         this.codec = MediaCodec.createByCodecName(encoderProfile.getCodecInfo().getName());
         DLog.warn(TAG, "setupEncoder fallback to base encoder succeeded: " +
               encoderProfile.getCodecInfo().getName());

      }


      MediaFormat format = encoderProfile.getFormat();

      if (useSurfaceInput) {
         format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
      } else {
         format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      }

      // The color range and standard keys exist only from API 24.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
         format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_PAL);
      }

      format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

      // A requested mode is applied only if the chosen codec reports support for it; otherwise the
      // codec keeps its default.
      if (bitrateMode != null) {
         MediaCodecInfo.EncoderCapabilities encoderCapabilities =
               encoderProfile.getCapabilities().getEncoderCapabilities();
         if (encoderCapabilities != null &&
               encoderCapabilities.isBitrateModeSupported(bitrateMode)) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
         }
      }

      // Throwing here fails setup: valid stays false, and waitForReady() is released by run()'s
      // catch.
      if(!encoderProfile.getCapabilities().isFormatSupported(format)) {
         throw new IllegalStateException("The constructed MediaFormat is not supported");
      }

      if (targetFile == null) {
         throw new IllegalStateException("The target file must be set before starting the encoder thread");
      }

      setupMuxer(targetFile);

      muxerThread = new HandlerThread("MuxerThread");
      muxerThread.start();

      muxerHandler = new Handler(muxerThread.getLooper());

      // The callbacks are delivered on muxerHandler's looper.
      codec.setCallback(codecCallback, muxerHandler);

      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

      if (!useSurfaceInput) {
         inputSurface = codec.createInputSurface();
      }

      codec.start();
   }

   /**
    * Sets codec back to null, which makes setFrameRate() allowed again.
    */
   private void releaseCodec() {
      if (this.codec != null) {
         codec.stop();
         if (inputSurface != null) {
            inputSurface.release();
         }
         codec.release();
         this.codec = null;
      }
   }

   /**
    * Stops the muxer only if it was started. Errors are logged, and the fields are reset so that a
    * second call does nothing; the run loop and releaseResources() may both call it.
    */
   private void releaseMuxer() {
      if (muxer != null) {
         try {
            if (muxerStarted) {
               muxer.stop();
            }
         } catch (IllegalStateException e) {
            DLog.debug(TAG, "Error: ", e);
         }
         try {
            muxer.release();
         } catch (IllegalStateException e) {
            DLog.debug(TAG, "Error: ", e);
         }
         muxer = null;
         muxerStarted = false;
      }
   }

   /**
    * Sets the frame rate; only allowed before the encoder is set up in {@link #start()}.
    */
   public BaseMPEGEncoder setFrameRate(float fps) {
      if (this.codec != null) {
         throw new IllegalStateException("The `FrameRate` can only be set before the encoder was set up, which happens in `.start()`");
      }
      this.frameRate = fps;
      return this;
   }

   /**
    *
    * @param noFrame The bitrate as a scale of the surface area
    */
   public BaseMPEGEncoder setBitrateScale(float noFrame) {
      // bitrate = ceil(frameRate * scale * width * height). Example: 15 fps, scale 0.1 and 640x480
      // (307200 pixels) give 460800. It uses the current frame rate and size, so setFrameRate()
      // must come first to count.
      int bestBitrate = (int) Math.ceil(frameRate * noFrame * (videoWidth * videoHeight));
      this.primaryBitrate = bestBitrate;
      this.secondaryBitrate = bestBitrate;
      return this;
   }

   /**
    * Specify a primary and secondary bitrate, both as scales of the surface area.
    * @param primary The bitrate as scale of the surface area
    * @param secondary The bitrate as scale of the surface area
    */
   public BaseMPEGEncoder setBitrateScales(float primary, float secondary) {
      // Each bitrate is worked out like setBitrateScale(); at 15 fps and 640x480, a secondary
      // scale of 0.05 gives 230400.
      this.primaryBitrate = (int) Math.ceil(frameRate * primary * (videoWidth * videoHeight));
      this.secondaryBitrate = (int) Math.ceil(frameRate * secondary * (videoWidth * videoHeight));
      return this;
   }
   /**
    * Convenience method for setting the IFrameInterval
    */
   public BaseMPEGEncoder setIFrameInterval(int interval) {
      this.iFrameInterval = interval;
      return this;
   }
   /**
    * Convenience method for setting the Bitratemode
    */
   public BaseMPEGEncoder setBitrateMode(Integer b) {
      // A null mode leaves the codec's default bitrate mode in place.
      this.bitrateMode = b;
      return this;
   }

   /**
    * Called on the callback thread with each input buffer index the codec hands out; by default
    * the index is ignored.
    */
   protected void onInputBufferReady(MediaCodec codec, int index) {
   }

   /**
    * Called on the encoder thread with `lock` held, only while recording and no stop is pending;
    * the count it returns is added to inputFrameCount.
    */
   protected abstract int encodeAvailableFrames();
   /**
    * Called once, after setupEncoder() and before valid is set.
    */
   protected abstract void startInput();

   /**
    * signalEndOfInputStream() applies only to surface input, which setupEncoder() creates when
    * useSurfaceInput is false. Subclasses override this for buffer input.
    */
   protected void signalEndOfStream() {
      if (!useSurfaceInput) {
         try {
            codec.signalEndOfInputStream();
         } catch (IllegalStateException e) {
            DLog.debug(TAG, "IllegalStateException at the end of the stream", e);
         }
      }
   }

   @CallSuper
   protected void releaseResources() {

      try {
         releaseCodec();
      } catch (Exception e) {
         DLog.debug(TAG, "Teardown of the encoder failed unexpectedly", e);
      }

      try {
         releaseMuxer();

         if (muxerThread != null) {
            // quitSafely() lets callback messages that are already queued run before the looper
            // exits.
            muxerThread.quitSafely();
         }

      } catch (Exception e) {
         DLog.debug(TAG, "Teardown was failing unexpectedly", e);
      } finally {
         synchronized (lock) {
            lock.notifyAll();
         }
      }
   }

   /**
    * Convenience method to return how many frames have been created since MPEncoder.start()
    * was called
    */
   @KeepLib
   public int getInputFrames() {
      return this.inputFrameCount;
   }

   /**
    * Convenience method to return how many frames have been written to the muxer since MPEncoder.start()
    * was called
    */
   @KeepLib
   public int getOutputFrames() {
      return this.outputFrameCount;
   }

   protected abstract void awaitFrame() throws InterruptedException;

   /**
    * Convenience method for checking if a recording is currentling happening.
    * TODO: Deduplicate with `valid`
    */
   @KeepLib
   public boolean isRecording() {
      return recording;
   }

   @KeepLib
   public boolean isValid() {
      return valid;
   }

   @KeepLib
public void quit() {
      // Returns at once if setup never finished. Otherwise it sets stopRequested and waits until
      // releaseResources() notifies; the stop branch in run() does not notify when stopRequested
      // is set. valid is checked again in case the loop has already ended.
      if (valid) {
         synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
            try {
               if (valid) {
                  lock.wait();
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }
   }

   @Override
   public void run() {
      try {
         // A setup failure jumps to the catch, which releases readySignal and leaves valid false.
         setupEncoder();
         startInput();
         valid = true;
         readySignal.release();

         // Each iteration holds `lock`; the 1 ms sleep below happens outside it, so callers of
         // quit() and stopRecording() can take the monitor.
         while (!stopRequested) {
            synchronized (lock) {
               // After stopRecording(), frames are no longer awaited; the loop polls every 20 ms
               // for the callback to set outputEndReached.
               if (stopping) {
                  if (!outputEndReached) {
                     try {
                        Thread.sleep(20);
                     } catch (InterruptedException e) {
                        DLog.warn(TAG, "Interrupted while dreaming of incoming output buffers, what a nerve");
                     }
                  }
               } else {
                  awaitFrame();
               }
               if (!stopRequested && !stopping && recording) {
                  int encoded = encodeAvailableFrames();
                  inputFrameCount +=  encoded;
               }

               // Entered after stopRecording(), or when quit() arrives while still recording.
               if ((stopRequested && recording) || stopping) {
                  if (recording) {
                     // Reached when quit() is called while still recording, without a prior stopRecording
                     DLog.error(TAG, "Terminated recording without a prior 'stopRecording'.");
                     recording = false;
                  }

                  // If frames were fed, end of stream is signaled once, and the muxer is finalized
                  // only after the callback reports it. If no frames were fed, nothing is sent and
                  // the stop counts as complete at once.
                  if (inputFrameCount > 0) {
                     if (!endOfStreamSignaled) {
                        signalEndOfStream();
                        endOfStreamSignaled = true;
                     }
                     if (outputEndReached) {
                        releaseMuxer();
                        // On the quit() path the caller is woken later, by releaseResources().
                        if (!stopRequested) {
                           lock.notifyAll();
                        }
                     }
                  } else {
                     endOfStreamSignaled = true;
                     outputEndReached = true;
                     if (!stopRequested) {
                        lock.notifyAll();
                     }
                  }
               }
            } // end of synchronize(lock)

            Thread.sleep(1);

         }
      } catch (Exception e) {
         // Catches setup failures and interrupts from awaitFrame() or the sleeps; the extra permit
         // makes sure waitForReady() cannot block.
         DLog.debug(TAG, "Couldn't encode with: " + inputFrameCount + " " + e.getMessage(), e);
         e.printStackTrace();
         readySignal.release();
      }

      valid = false;
      recording = false;

      try {
         // If end of stream was signalled, waits for the callback to report END_OF_STREAM before
         // the codec and muxer are torn down.
         while (endOfStreamSignaled && !outputEndReached) {
            Thread.sleep(20);
         }
      } catch (InterruptedException e) {
         DLog.error(TAG, "Someone is quite impatient and interrupting me while flushing the buffers");
      }

      DLog.debug(TAG, "MPEGEncoder done with " + inputFrameCount + " inputframes and " + outputFrameCount + " outputframes");

      lastPresentationTimeUs = -1;
      stopping = false;
      endOfStreamSignaled = false;
      outputEndReached = false;
      releaseResources();
   }

   /**
    * Convenience method for adding a watermark image.
    *
    * @param bmp     - Bitmap to use use as Watermark
    * @param alpha   - How transparent should the watermark be.
    * @param recycle - If the watermark should be recycled after use.
    */
   @KeepLib
   public BaseMPEGEncoder setWatermark(Bitmap bmp, float alpha, boolean recycle) {
      this.watermarkBitmap = bmp;
      this.watermarkAlpha = alpha;
      this.recycleWatermark = recycle;
      return this;
   }


   @Override
public synchronized void start() {
      if (targetFile == null) {
         throw new IllegalStateException("The target file must be set before starting the encoder thread");
      }
      super.start();
   }

   @KeepLib
   public void startRecording() {
      if (targetFile == null) {
         throw new IllegalStateException("`toFile` has to be called first.");
      }
      if (!valid) {
         throw new IllegalStateException("Encoder is not valid");
      }
      recording = true;
   }

   @KeepLib
   public void stopRecording() {
      if (valid) {
         synchronized (lock) {
            recording = false;
            stopping = true;
            lock.notifyAll();
            try {
               if (valid) {
                  lock.wait();
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }
   }

   @KeepLib
   public BaseMPEGEncoder toFile(File output) {
      this.targetFile = output;

      return this;
   }

   @KeepLib
   public void waitForReady() {
      try {
         readySignal.acquire();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   /**
    * Set only after setupEncoder() has run, and only when useSurfaceInput is false.
    */
   public Surface getInputSurface() {
      if (inputSurface == null) {
         throw  new IllegalStateException("Please start the encoder before trying to obtain the surface");
      }
      return inputSurface;
   }
}
