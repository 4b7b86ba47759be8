package com.beltevik.sdk.common.ext.internal.compute.pipeline;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;
import com.beltevik.sdk.common.ext.internal.ArFrameMap;

import proguard.KeepName;

/**
 * A pipeline defines how the ArFrameMap is populated from the data of an
 * {@link com.beltevik.sdk.ar.impl.AREngineFactory}, e.g. see the {@link ARCarPipeline} and
 * {@link ARSkeletonPipeline}.
 *
 * @see ArFrameMap
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
public interface ARPipelineInterface {

  /**
   * Null before initialize() or after release().
   */
  @Nullable
  ARAndroidEngine getEngine();

  /**
   * ARDispatch calls this once per engine frame, only with a non-null frame model.
   */
  ArFrameMap createFrameResult(ARAndroidFrameModel frameModel);

  void initialize(AREngineGLHelper glHelper);

  void setListener(ARPipelineListener pListener);

  /**
   * Implementations report true once their engine resources are gone.
   */
  boolean isReleased();

  void release();
}
