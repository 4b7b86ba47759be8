/*
 * Configures the car-detection engine and turns each frame model into an ArFrameMap with the
 * detected objects under "Objects". initialize must run before getEngine, because it builds the
 * engine factory from the GL helper's native pointer. release deletes the factory, after which
 * isReleased is true and getEngine logs an error and returns null.
 */
package com.beltevik.sdk.common.ext.internal.compute.pipeline;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.ARCarEngineFactory;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;
import com.beltevik.sdk.ar.impl.ARObject;
import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.ArFrameMap;

import proguard.KeepName;

/**
 * ARCarPipeline populates the ArFrameMap with the objects found by the car detector given a
 * specific car model.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
public class ARCarPipeline extends BasePipeline
    implements ARPipelineInterface {

  private static final String TAG = "ARCarPipeline";

  private String modelName = null;
  private int carCount = 0;
  private ARCarEngineFactory engineFactory;

  public ARCarPipeline(String modelName) {
    this.modelName = modelName;
  }

  @Override
  public ARAndroidEngine getEngine() {
    if (engineFactory != null) {
      ARAndroidEngine fapi = engineFactory.getEngine();
      // Each getEngine call reapplies the same settings: frame dropping on, an interval of 5
      // between runs, scene memory 30.0 and a scene resize interval of 5.0.
      fapi.setFrameDroppingEnabled(true);
      fapi.setIntervalBetweenRuns(5);
      fapi.setSceneModelMemory(30.0);
      fapi.setIntervalBetweenSceneResizes(5.0);
      return fapi;
    }

    DLog.error(TAG, "getAREngine called before initialize!");
    return null;
  }

  @Override
  public ArFrameMap createFrameResult(ARAndroidFrameModel frameModel) {
    ArFrameMap result = super.createFrameResult(frameModel);
    result.put("Objects", frameModel.getObjects());

    // The objects are read back from the map, and a null array skips the count. carCount only
    // drives logging of changes: starting from 0, a frame with 3 objects logs "Got 3 cars", and a
    // following frame with 3 logs nothing.
    ARObject[] objects = result.getValue("Objects", null);
    if (objects != null) {
      int objCount = objects.length;
      if (carCount != objCount) {
        DLog.debug(TAG, "Got " + objCount + " cars");
        carCount = objCount;
      }
    }
    return result;
  }

  @Override
  public void initialize(AREngineGLHelper helper) {
    engineFactory = new ARCarEngineFactory(this, modelName);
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
