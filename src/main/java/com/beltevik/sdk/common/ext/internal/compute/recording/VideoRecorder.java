/*
 * Records camera frames to a file through a FrameMPEGEncoder. setSize must first give nonzero
 * dimensions. startRecording then creates the encoder and starts it on the EGL context of the
 * given GL queue, and onFrame queues each frame's camera image while recording is on. The lock
 * guards the encoder across these calls, and start() tears the encoder down.
 */
package com.beltevik.sdk.common.ext.internal.compute.recording;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.FyuseCameraFrame;
import com.beltevik.sdk.common.ext.internal.ArFrameMap;
import com.beltevik.sdk.common.ext.internal.FrameObjectPool;
import com.beltevik.sdk.common.ext.internal.compute.ProcessingCallback;
import com.beltevik.sdk.common.ext.internal.compute.Recorder;
import com.beltevik.sdk.common.ext.internal.encoder.FrameMPEGEncoder;
import com.beltevik.sdk.common.ext.internal.gl.GlCommandQueue;

import java.io.File;

/**
 * Encapsulation of the {@link FrameMPEGEncoder} for recording camera frames.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VideoRecorder implements Recorder {

  private static final String TAG = "VideoRecorder";

  private final Object lock = new Object();
  private FrameMPEGEncoder encoder;
  private ProcessingCallback listener;
  private int width;
  private int height;
  private boolean active;
  private File outputFile;

  public VideoRecorder setSize(int width, int height) {
    this.width = width;
    this.height = height;

    // Also resizes the shared frame pool for this frame size.
    FrameObjectPool.getInstance().adjustForFrameSize(width, height);
    return this;
  }

  /**
   * Stops and quits any existing encoder under the lock, then reports "User initiated" to the
   * callback. The failure path of startRecording uses this for teardown.
   */
  @Override
  public synchronized void start() {
    synchronized (lock) {
      if (encoder != null) {
        encoder.stopRecording();
        encoder.quit();
        encoder = null;
      }
    }
    if (listener != null) {
      listener.onMessage("User initiated");
    }
  }

  @Override
  public void setCallback(ProcessingCallback processingCallback) {
    this.listener = processingCallback;
  }


  @Override
  public synchronized boolean onFrame(GlCommandQueue queue, ArFrameMap results, long count) {
    synchronized (lock) {
      // While recording, the encoder's queueFrame result is returned. When idle, true is returned
      // and the frame is not encoded.
      if (this.encoder != null && this.encoder.isRecording()) {
        FyuseCameraFrame cameraImage = results.getCameraFrame();
        return this.encoder.queueFrame(cameraImage);
      }
    }
    return true;
  }

  @Override
  public boolean startRecording(GlCommandQueue queue, File outputDirectory) throws Exception {
    // Returns false without replacing an encoder that is already recording.
    if (this.encoder != null && this.encoder.isRecording()) {
      return false;
    }

    if (width == 0 || height == 0) {
      DLog.warn(TAG, "A height and width has to be set!");
      return false;
    }
    // outputDirectory becomes the encoder's output target, so its parent directory must exist. A
    // null value throws before any state changes.
    if (outputDirectory == null || !outputDirectory.getParentFile().exists()) {
      throw new IllegalStateException("Recording path does not exist.");
    }
    this.outputFile = outputDirectory;

    // The callback's execute runs before the encoder is created.
    if (this.listener != null) {
      this.listener.execute();
    }

    synchronized (lock) {
      this.encoder = new FrameMPEGEncoder(width, height);
      this.encoder.setMainContext(queue.getEglContext())
          .toFile(outputDirectory);

      // Start the encoder now
      this.encoder.start();
      // Blocks until the encoder is ready when it is not yet valid after start.
      if (!this.encoder.isValid()) {
        this.encoder.waitForReady();
      }

      try {
        this.encoder.startRecording();
      } catch (IllegalStateException ex) {
        // start() takes the same lock again; Java monitors are reentrant, so this does not
        // deadlock. The encoder is torn down and the method returns false.
        start();
        DLog.debug(TAG, "Failed to startRecording", ex);
        return false;
      }

    }
    return true;
  }

  @Override
  public boolean isRecording() {
    return this.encoder != null && this.encoder.isRecording();
  }

  @Override
  public void release() {
    // Only the callback is cleared; an encoder that is recording keeps running.
    this.listener = null;
  }
}
