/*
 * Bridges the engine's frame-result callback to the frame processor. setFrameSink and setPipeline
 * return this for chaining, and both must be called before results arrive, since onFrameResult
 * uses them without null checks.
 */
package com.beltevik.sdk.common.ext.internal.compute.pipeline;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.ARAndroidSceneModel;
import com.beltevik.sdk.common.ext.internal.ArFrameMap;
import com.beltevik.sdk.common.ext.internal.compute.ARFrameProcessor;

/**
 * Receives the engine's frame results, builds an ArFrameMap with the pipeline and hands it
 * to the frame processor.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ARDispatch implements ARAndroidEngine.FrameResultCallback {

  private static final String TAG = "ARDispatch";

  protected ARFrameProcessor frameSink;
  protected ARPipelineInterface pipeline;

  public ARDispatch setFrameSink(ARFrameProcessor processor) {
    this.frameSink = processor;
    return this;
  }

  public ARDispatch setPipeline(ARPipelineInterface pipeline) {
    this.pipeline = pipeline;
    return this;
  }

  @Override
  public void onFrameResult(ARAndroidSceneModel sceneModel, ARAndroidFrameModel frameModel) {
    // The scene model is ignored. A null frame model still reaches the sink as a null result, so
    // the sink hears of every callback, but the pipeline is not consulted.
    if (frameModel != null) {
      // Get the meta data
      ArFrameMap frameResult = pipeline.createFrameResult(frameModel);
      frameSink.onFrameProcessed(frameResult, -1L, false);
    } else {
      frameSink.onFrameProcessed(null, -1L, false);
    }
  }
}
