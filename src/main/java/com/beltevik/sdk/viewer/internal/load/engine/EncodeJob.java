/*
 * Encodes one frame into a cache file and reports the result through an EncodeCallback, in a job
 * object taken from and returned to a pool. init fills the per-request fields; storeResult then
 * hands this job to the FyuseDataStore under its key, and encodeFrame later receives the frame
 * file store and data to write into. On success the frame is marked available, the callback fires
 * and the job recycles itself; reset then gives the encoder buffer back to ByteBufferPool.
 */
package com.beltevik.sdk.viewer.internal.load.engine;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import app.codec.core.CacheFile;
import app.codec.core.ImageData;
import app.concurrent.pool.ByteBufferPool;
import app.concurrent.pool.Pools;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.FrameFileStore;
import com.beltevik.sdk.viewer.FyuseException;
import com.beltevik.sdk.viewer.internal.FyuseDataStore;
import com.beltevik.sdk.viewer.internal.Priority;
import com.beltevik.sdk.viewer.internal.load.EncodeLoader;
import com.beltevik.sdk.viewer.internal.load.Key;
import com.beltevik.sdk.viewer.internal.load.model.FyuseData;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EncodeJob extends LoadJob<EncodeJob> implements LoadJob.Listener, FyuseDataStore.FrameListener,
                                                             EncodeLoader.Callback {

  private static final String     TAG = "EncodeJob";
  private              EncodeLoader generator;
  private              FyuseDataStore dataStore;
  private EncodeCallback callback;
  private int frameIndex;
  private int width;
  private int height;
  private int cropWidth;
  private int cropHeight;
  /**
   * Its buffer is released in reset, so this encoder must not be used once the job is recycled.
   */
  private ImageData encoder;


  public EncodeJob(Pools.Pool<EncodeJob> pool, FyuseDataStore dataStore) {
    super(pool);
    this.dataStore = dataStore;
    generator = new EncodeLoader();
  }

  public EncodeJob init(Key key, int width, int height, int frameIdx, int cropWidth, int cropHeight,
                        ImageData encoder, Priority priority, @NonNull EncodeCallback callback, int id) {
    // Passes this job as its own listener, so notifySuccess and handleFailure receive the outcome.
    super.init(key, priority, this, id);
    this.width = width;
    this.height = height;
    this.frameIndex = frameIdx;
    this.cropWidth = cropWidth;
    this.cropHeight = cropHeight;
    this.encoder = encoder;
    this.callback = callback;
    return this;
  }

  @Override
  protected void storeResult() {
    dataStore.store(getKey(), this);
  }

  @Override
  public void notifySuccess() {
    // Reports the requested width and height, not the crop size the file was created with.
    callback.onEncodeSuccess(this, width, height);
    //recycle for later use.
    recycle();
  }

  @Override
  public void handleFailure(FyuseException e) {
    DLog.error(TAG, "failed " + getKey() + ". " + e.getMessage(), e);
    callback.onEncodeFailure(this, e);
  }

  @Override
  protected void handleRuntimeFailure(RuntimeException ex) {
    // Wraps the runtime error in a FyuseException so callers see one failure type; unlike
    // handleFailure, nothing is logged.
    callback.onEncodeFailure(this, new FyuseException(ex.getMessage()));
  }

  @Override
  public void failEncode(String msg) {
    fail("Failed encode: " + key + "(" + msg + ")");
  }

  @Override
  protected void cancelLoad() {
    generator.cancel();
  }

  @Override
  public CacheFile encodeFrame(FrameFileStore ownDataStore, FyuseData fyuseData) {
    // The file is sized by the crop dimensions and keyed by frame index; null means no file could
    // be created.
    CacheFile encodingFile = ownDataStore.createFile(cropWidth, cropHeight, frameIndex);
    if (encodingFile != null) {
      generator.encode(encoder, encodingFile);
      // Must run before notifySuccess, which recycles the job and resets frameIndex to -1.
      fyuseData.markNewFrameAvailable(frameIndex, encodingFile);
      notifySuccess();
    } else {
      failEncode("Couldn't create file");
    }
    return encodingFile;
  }

  @Override
  protected void reset() {
    // Prepare for reuse
    ByteBufferPool.INSTANCE.release(encoder.getBuffer());
    // -1 marks each field as unset until the next init.
    width = -1;
    height = -1;
    frameIndex = -1;
    cropWidth = -1;
    cropHeight = -1;
    generator.reset();
  }

  public interface EncodeCallback {
    void onEncodeSuccess(EncodeJob job, int width, int height);
    void onEncodeFailure(EncodeJob job, FyuseException e);
  }
}
