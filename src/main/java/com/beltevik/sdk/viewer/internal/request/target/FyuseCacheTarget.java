/*
 * Turns callback-driven loading into a blocking wait. onResourceReady, onLoadFailed or a finished
 * processing-slice report records an outcome through signalDone. A thread blocked in awaitResult
 * then wakes and gets true for success or false for failure. The ready and failed flags are shared
 * under lock, and only the first outcome counts. Progress is kept as a percentage from slice
 * callbacks, while the other lifecycle callbacks do nothing.
 */
package com.beltevik.sdk.viewer.internal.request.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.model.FyuseData;
import com.beltevik.sdk.viewer.internal.requests.Request;
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FyuseCacheTarget implements Target<FyuseData> {

  private static final String TAG = "FyuseCacheTarget";

  /**
   * Set only by onResourceReady, before the outcome is signalled, so it is in place when
   * awaitResult reports success; it stays null after a failure.
   */
  private FyuseData resource;
  private int progress = 0;
  /**
   * True while no outcome has been recorded; signalDone turns it false once, and it never goes
   * back to true.
   */
  private boolean ready = true;
  private boolean failed = false;

  private final Object lock = new Object();

  // Records the outcome once and wakes up any thread waiting in awaitResult().
  private void signalDone(boolean failed) {
    synchronized (lock) {
      // Later outcomes are ignored, so a failure after success, or the reverse, cannot change what
      // awaitResult returns.
      if (ready) {
        this.failed = failed;
        lock.notifyAll();
        ready = false;
      }
    }
  }

  @Nullable
  public FyuseData getResource() {
    return resource;
  }

  @Override
  public void onLoadStarted(@Nullable Drawable placeholder) {
  }

  @Override
  public void onLoadFailed(@Nullable Drawable errorDrawable) {
    signalDone(true);
  }

  @Override
  public void onResourceReady(FyuseData resource) {
    this.resource = resource;
    signalDone(false);
  }

  @Override
  public void onTagsDataReady(TagRepository tags) {
  }

  @Override
  public void onMetadataReady(FyuseData resource) {
  }

  @Override
  public void onLoadCleared(@Nullable Drawable placeholder) {
  }

  @Override
  public void onStart() {

  }

  @Override
  public void onStop() {

  }

  @Override
  public void onProcessingSliceProgress(int current, int max, Object o) {
    if (current >= max) {
      progress = 100;
      signalDone(false);
    } else {
      // Integer percentage: for example, current 3 of max 8 gives 300 / 8 = 37.
      progress = current * 100 / max;
    }
  }

  public int getProgress() {
    return progress;
  }

  @Nullable
  @Override
  public Request getRequest() {
    return null;
  }

  @Override
  public void setRequest(@Nullable Request request) {

  }

  @Override
  public void onDestroy() {

  }

  @Override
  public Object getWrappedObject() {
    return null;
  }

  public boolean isReady() {
    return ready;
  }

  public boolean awaitResult() {
    try {
      synchronized (lock) {
        // Returns at once if the outcome is already known. An interrupt before any outcome restores
        // the interrupt status and reports failure.
        if (!ready) {
          return !failed;
        }
        // Waits in a loop rather than once, so a wakeup before signalDone has run sends the thread
        // back to waiting.
        while (ready) {
          lock.wait();
        }
      }
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      return false;
    }
    return !failed;
  }

}
