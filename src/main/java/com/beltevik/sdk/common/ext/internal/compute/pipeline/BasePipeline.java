package com.beltevik.sdk.common.ext.internal.compute.pipeline;

import app.concurrent.MainHandler;

import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.common.ext.internal.ArFrameMap;

/**
 * Base for pipelines that populate an ArFrameMap with data of interest.
 *
 * This base class will post an EVENT_NEW_BUNDLE to listeners when it
 * starts to create a new ArFrameMap.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class BasePipeline implements ARPipelineInterface {

  private Handler handler = new MainHandler();

  protected ARPipelineListener listener;

  @Override
  @CallSuper
  public ArFrameMap createFrameResult(ARAndroidFrameModel frameModel) {
    // Runs for every frame before the map is built; the payload is the wall-clock time in
    // milliseconds.
    postEvent(ARPipelineListener.EVENT_NEW_BUNDLE, "markFrameDone", System.currentTimeMillis());

    return new ArFrameMap(frameModel);
  }

  /**
   * Does nothing without a listener; delivery is asynchronous, so the event arrives after this
   * returns.
   */
  public void postEvent(final int event, final String msg, final Object payload) {
    if (listener != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          listener.onEvent(event, msg, payload);
        }
      });
    }
  }

  @Override
  public void setListener(ARPipelineListener pListener) {
    this.listener = pListener;
  }
}
