/*
 * Hosts an ARFrameProcessor for motion-image producers. The constructor creates the processor,
 * takes its preprocessing command queue, and starts an orientation listener that keeps the latest
 * normalized device orientation in a private field. Frame listener and pipeline calls are
 * forwarded to the processor, begin initializes it, and release stops the orientation listener
 * before shutting the processor down. After release the engine is null, so the forwarding methods
 * do nothing, isRunning reports false and getPendingCount reports zero.
 */
package com.beltevik.sdk.common.ext.internal.compute.motion;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.ext.internal.compute.ARFrameProcessor;
import com.beltevik.sdk.common.ext.internal.compute.ComputeHost;
import com.beltevik.sdk.common.ext.internal.compute.FrameListener;
import com.beltevik.sdk.common.ext.internal.compute.pipeline.ARPipelineInterface;
import com.beltevik.sdk.common.ext.internal.gl.GlCommandQueue;
import com.beltevik.sdk.common.ext.internal.util.OrientationUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class BaseMotionImageProvider implements ComputeHost {
  protected ARFrameProcessor engine;
  protected GlCommandQueue engineHelper;
  private OrientationEventListener orientationListener;
  private int orientation = -1;

  public BaseMotionImageProvider() {
    engine = new ARFrameProcessor();
    engineHelper = engine.getPreprocThread();

    orientationListener = new OrientationEventListener(FyuseSDK.getContext(),
        SensorManager.SENSOR_DELAY_UI) {
      @Override
      public void onOrientationChanged(int orientation) {
        BaseMotionImageProvider.this.orientation = OrientationUtils.normalizeOrientation(
            orientation);
      }
    };

    // Enabled at once, so sensor callbacks start during construction and continue until release
    // disables the listener.
    orientationListener.enable();
  }

  @Override
  public ARFrameProcessor getProcessor() {
    return engine;
  }

  @Override
  public void setFrameListener(FrameListener processor) {
    if (this.engine != null) {
      this.engine.setPostProcessor(processor);
    }
  }

  @Override
  public void setPipeline(ARPipelineInterface pipeline) {
    if (this.engine != null) {
      this.engine.setPipeline(pipeline);
    }
  }

  @Override
  @AnyThread
  public void begin() {
    if (engine != null) {
      engine.initialize();
    }
  }

  @Override
  public boolean isRunning() {
    return engine != null && engine.isReady();
  }

  @Override
  public int getPendingCount() {
    return engine != null ? engine.getPendingFrames() : 0;
  }

  @Override
  @CallSuper
  public void release() {
    if (orientationListener != null) {
      orientationListener.disable();
      orientationListener = null;
    }
    // If shutdown throws, the message is logged as a warning and engine keeps its reference,
    // because the null assignment is skipped.
    try {
      if (engine != null) {
        engine.shutdown();
        engine = null;
      }
    } catch (Exception e) {
      DLog.warn("BaseMotionImageProvider", "AREngineManager close exception: "
          + e.getMessage());
    }
  }
}
