/*
 * Owns one engine factory whose presence is the pipeline's lifecycle. initialize builds it from
 * the GL helper's native pointer, getEngine reads through it, and release deletes and clears it,
 * after which isReleased is true. All four methods synchronise on the pipeline, so a release
 * cannot interleave with an engine lookup.
 */
package com.beltevik.sdk.common.ext.compute.pipeline;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;
import com.beltevik.sdk.ar.impl.ARLoopClosureEngineFactory;
import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.compute.pipeline.ARPipelineInterface;
import com.beltevik.sdk.common.ext.internal.compute.pipeline.BasePipeline;

import proguard.KeepName;

/**
 * ARLoopClosurePipeline runs the loop closure engine on the captured frames (online loop closure
 * detection during a 360 capture).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
public class ARLoopClosurePipeline extends BasePipeline implements ARPipelineInterface {

  private static final String TAG = "ARLoopClosurePipeline";

  private ARLoopClosureEngineFactory engineFactory;

  @Override
  public synchronized ARAndroidEngine getEngine() {
    if (engineFactory != null) {
      return engineFactory.getEngine();
    }
    // Before initialize or after release there is no factory, so callers get null and must check
    // for it.
    DLog.error(TAG, "getAREngine called before initialize!");
    return null;
  }

  @Override
  public synchronized void initialize(AREngineGLHelper helper) {
    engineFactory = new ARLoopClosureEngineFactory(this);
    engineFactory.init(helper.getNativePtr());
  }

  @Override
  public synchronized boolean isReleased() {
    return engineFactory == null;
  }

  @Override
  public synchronized void release() {
    if (engineFactory != null) {
      engineFactory.delete();
      engineFactory = null;
    }
  }
}
