/*
 * Encodes queued camera frames: YUV_420_888 images are copied into the codec's input buffers, and
 * other frames go to glRenderer as a texture id. queueFrame() retains each frame, adds it to a
 * concurrent queue and releases one semaphore permit. On the encoder thread, awaitFrame() waits
 * for a permit and encodeAvailableFrames() drains the queue, giving each frame a presentation time
 * that grows by one frame duration. Free input buffer indices come from the callback thread into
 * freeInputIndices, which is guarded by its own monitor. When useSurfaceInput is set, end of
 * stream is queued as an empty input buffer; otherwise the base class handles it.
 */
package com.beltevik.sdk.common.ext.internal.encoder;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.opengl.EGLContext;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.ext.FyuseCameraFrame;
import com.beltevik.sdk.common.ext.internal.util.LatencyTracker;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import proguard.KeepLib;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FrameMPEGEncoder extends BaseMPEGEncoder {

  private final ConcurrentLinkedQueue<FyuseCameraFrame> frameQueue = new ConcurrentLinkedQueue<>();
  /**
   * Guarded by synchronizing on the list itself; the callback thread adds to it and the encoder
   * thread takes from it.
   */
  private final LinkedList<Integer> freeInputIndices = new LinkedList<>();
  private final Semaphore frameAvailable = new Semaphore(0);

  /**
   * Both are recomputed in startInput() before any frame is encoded.
   */
  private long presentationTimeUs = 0;
  private long frameDurationUs = 1;

  private GL glRenderer;

  @KeepLib
  public FrameMPEGEncoder(int w, int h) {
    this(w, h, false, false);
  }

  @KeepLib
  public FrameMPEGEncoder(int w, int h, Bitmap watermark) {
    // TODO: Pass our texture and use a shader to cut & scale when creating the watermark
    this(w, h, false, false);
    this.watermarkBitmap = watermark;
  }

  /**
   * useSurface selects buffer input and forces 15 fps, an I-frame interval of 1 and a vertical
   * flip.
   */
  public FrameMPEGEncoder(int w, int h, boolean useSurface, boolean invert) {
    super("FraMPEnc");
    videoWidth = w;
    textureWidth = w;
    videoHeight = h;
    textureHeight = h;
    this.flipped = invert;

    // Parameters for the GL renderer
    boolean isCameraOES = !invert && !useSurface;

    this.glRenderer = new GL(isCameraOES, 2);
    if (useSurface) {
      this.flipped = true;
      this.useSurfaceInput = true;
      this.frameRate = 15;
      this.iFrameInterval = 1;
      this.glRenderer.setVertFlip();
    }

    // A boolean config flag turns on latency sampling; when it is on, each frame is timed from
    // queueFrame() to the end of encodeAvailableFrames().
    if (FyuseSDK.getConfig().getBoolean("479cc92767bc884282326c7bcd2e36fd", false)) {
      LatencyTracker.forName("MpegEncoder").setMetaInformation("frame receive --> frame done rendering");
    }
  }

  @Override
  protected void onInputBufferReady(MediaCodec codec, int index) {
    // notifyAll() wakes an encoder-thread wait of up to 200 ms for a free index.
    synchronized (this.freeInputIndices) {
      this.freeInputIndices.add(index);
      this.freeInputIndices.notifyAll();
    }
  }

  /**
   * Queues a frame for encoding.
   * @return true if the frame was dropped because no recording is active
   */
  public boolean queueFrame(final FyuseCameraFrame frame) {
    // If we are not recording, this frame can just be dropped
    if (!this.recording) {
      return true;
    }

    // Balanced by release() in encodeAvailableFrames() or quit().
    frame.retain();
    if (FyuseSDK.getConfig().getBoolean("479cc92767bc884282326c7bcd2e36fd", false)) {
      LatencyTracker.forName("MpegEncoder").startSample(frame.getTimestamp());
    }
    this.frameQueue.add(frame);
    this.frameAvailable.release();
    return false;
  }

  @Override
  protected int encodeAvailableFrames() {
    // This local count shadows the field; run() adds the returned value to the field.
    int inputFrameCount = 0;

    try {
      while (!this.frameQueue.isEmpty()) {
        FyuseCameraFrame frame = this.frameQueue.poll();
        if (frame.hasImage() && frame.getImageType() == ImageFormat.YUV_420_888) {
          int bufferIdx = -1;
          synchronized (this.freeInputIndices) {
            // Waits up to 200 ms for an index. If none arrives, the frame is not encoded, but its
            // time slot is still used and it is still released.
            if (this.freeInputIndices.isEmpty()) {
              this.freeInputIndices.wait(200);
            }
            Integer poll = this.freeInputIndices.poll();
            if (poll != null) {
              bufferIdx = poll;
            }
          }
          if (bufferIdx >= 0) {
            // A key frame is flagged when this frame's time reaches a new whole second that is a
            // multiple of iFrameInterval. At 15 fps (66666 us per frame), frame 16 at 1066656 us
            // follows 999990 us, so 0 < 1 and 1 % 1 == 0, and it is a key frame.
            boolean isIFrame = this.presentationTimeUs > 0 &&
                (((presentationTimeUs - this.frameDurationUs) / 1000000L) <
                    (this.presentationTimeUs / 1000000L)) &&
                ((this.presentationTimeUs / 1000000L) % this.iFrameInterval) == 0;
            ByteBuffer in = codec.getInputBuffer(bufferIdx);
            // The camera image may be larger than the encoder's input buffer; clamp it to one YUV420 frame.
            if (frame.getCameraImage().limit() > in.limit()){
              ((Buffer) frame.getCameraImage()).limit(this.videoWidth * this.videoHeight * 3 / 2);
            }
            in.put(frame.getCameraImage());
            // A YUV 4:2:0 frame takes width * height * 3 / 2 bytes; 640x480 gives 460800.
            codec.queueInputBuffer(bufferIdx, 0, this.videoWidth * this.videoHeight * 3 / 2, this.presentationTimeUs, isIFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            // Takes the permit that queueFrame() added for this frame.
            this.frameAvailable.acquire();

            inputFrameCount++;
          }
        } else {
          // Otherwise, render the frame as a texture
          int textureId = frame.getTexture(this.textureWidth, this.textureHeight);
          this.glRenderer.drawTexture(textureId, this.presentationTimeUs);
          inputFrameCount++;
        }
        // Time advances once for every polled frame, in both branches.
        this.presentationTimeUs += this.frameDurationUs;

        if (FyuseSDK.getConfig().getBoolean("479cc92767bc884282326c7bcd2e36fd", false)) {
          LatencyTracker.forName("MpegEncoder").endSample(frame.getTimestamp());
        }
        frame.release();
      }
    } catch (InterruptedException e) {
      DLog.error(TAG, "Interrupted");
    }


    return inputFrameCount;
  }

  @Override
  protected void startInput() {
    this.presentationTimeUs = 0;
    // At 15 fps this gives 66666 us; the fraction is truncated.
    this.frameDurationUs = (long) (1E6 / this.frameRate); // Frame duration in microseconds

    // The watermark is handed over once; after that the bitmap is recycled if recycleWatermark is
    // set.
    if (this.glRenderer.isInitialized()) {
      this.glRenderer.initWithSurface(this.inputSurface, this.videoWidth, this.videoHeight, this.watermarkBitmap, this.watermarkAlpha);
      if (this.watermarkBitmap != null && this.recycleWatermark) {
        this.watermarkBitmap.recycle();
      }
    }
    // Clears any permits left over from before the encoder became valid.
    this.frameAvailable.drainPermits();
  }
  @Override
  protected void signalEndOfStream() {
    // TODO: Write test with all frames (1, 3, 30) for all ratios far below/around/far above the number of available input surfaces

    // NB: Also set frame flag EOS for the encoder!
    try {
      // Waits in 200 ms steps for a free input buffer, then queues it empty with the end-of-stream
      // flag. Its time is (inputFrames - 1) * 1e6 / frameRate; for 30 frames at 15 fps that is
      // 1933333 us.
      if (this.useSurfaceInput) {
        int bufferIdx = -1;
        while (bufferIdx == -1) {
          synchronized (this.freeInputIndices) {
            if (this.freeInputIndices.isEmpty()) {
              this.freeInputIndices.wait(200);
            }
            Integer poll = this.freeInputIndices.poll();
            if (poll != null) {
              bufferIdx = poll;
            }
          }
          if (bufferIdx >= 0) {
            // TODO: Make this general enough
            long forcemeta = (long)((getInputFrames() - 1L) * 1000000L / this.frameRate);

            codec.getInputBuffer(bufferIdx);

            // Just an EOS, no inputdata
            codec.queueInputBuffer(bufferIdx, 0, 0, forcemeta, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          }
        }
      } else {
        super.signalEndOfStream();
      }
    } catch (InterruptedException e) {
    }
  }

  @Override
  protected void releaseResources() {
    try {
      // GL teardown comes first, and its failure is logged, so the base teardown always runs.
      this.glRenderer.release();
    } catch (Exception e) {
      DLog.debug(TAG, "Teardown of the GL data failing unexpectedly", e);
    }
    super.releaseResources();
  }

  @Override
  protected void awaitFrame() throws InterruptedException {
    // Returns the permit at once, so this only waits up to 50 ms for a queued frame without using
    // it up.
    if (this.frameAvailable.tryAcquire(50, TimeUnit.MILLISECONDS)) {
      this.frameAvailable.release();
    }

  }

  /**
   * Request the encoded stream to stop, if the encoder is (still) recording
   */
  @Override
  @KeepLib
  public void quit() {
    super.quit();

    // After the base quit returns, frames still queued are released to balance their retain().
    if (!this.frameQueue.isEmpty()) {
      DLog.error(TAG, "quit, but there were still images in the queue: " + this.frameQueue.size());
        FyuseCameraFrame frame = null;
        while ((frame = this.frameQueue.poll()) != null) {
          frame.release();
        }
    }
  }

  @KeepLib
  public FrameMPEGEncoder setMainContext(EGLContext context) {
    // The context is passed only when useSurfaceInput is false.
    if (!this.useSurfaceInput) {
      this.glRenderer.setMainContext(context);
    }
    return this;
  }

  @KeepLib
  @Override
  public FrameMPEGEncoder toFile(File output) {
    this.targetFile = output;

    return this;
  }
}
