/*
 * Configures the skeleton engine from three model names and converts each frame model into an
 * ArFrameMap. The map holds skeletons, detections, an optional silhouette and, for each skeleton,
 * a name-to-joint map of usable joints. While building the result it scans pose names for a raised
 * arm and posts EVENT_ARM_UP, rate-limited by lastPoseTime. initialize creates the engine factory
 * and must precede getEngine; release deletes it and makes isReleased true.
 */
package com.beltevik.sdk.common.ext.internal.compute.pipeline;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.Silhouette;
import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;
import com.beltevik.sdk.ar.impl.ARSkeletonEngineFactory;
import com.beltevik.sdk.ar.impl.Skeleton;
import com.beltevik.sdk.ar.impl.SkeletonJoint;
import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.ArFrameMap;

import java.util.HashMap;

import proguard.KeepName;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
public class ARSkeletonPipeline extends BasePipeline implements ARPipelineInterface {

  final private static String TAG = "ARS";
  private String skeletonModel = null;
  private String jointModel = null;
  private String poseModel = null;
  private ARSkeletonEngineFactory engineFactory;

  private long lastPoseTime = 0L;

  public ARSkeletonPipeline(String skeletonModel, String jointModel, String poseModel) {
    this.skeletonModel = skeletonModel;
    this.jointModel = jointModel;
    this.poseModel = poseModel;
  }

  /**
   * A joint is dropped when either coordinate is exactly 0 or exactly 1. For example, a position
   * of (0.4, 1.0) is rejected, while (0.4, 0.99) is kept.
   */
  private boolean isValidJoint(SkeletonJoint joint) {
    return (joint.position[0] != 0 && joint.position[1] != 0
        && joint.position[0] != 1 && joint.position[1] != 1);
  }

  @Override
  public ARAndroidEngine getEngine() {
    if (engineFactory != null) {
      ARAndroidEngine fapi = engineFactory.getEngine();
      fapi.setFrameDroppingEnabled(true);
      // Uses the same settings as the car pipeline except for an interval of 1 between runs.
      fapi.setIntervalBetweenRuns(1);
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
    result.put("Skeletons", frameModel.getSkeletons());
    result.put("Detections", frameModel.getDetections());
    Silhouette silhouette = frameModel.getSilhouette();
    if (silhouette != null) {
      result.put("Silhouette", silhouette);
    }

    Skeleton[] skeletons = result.getValue("Skeletons", null);
    if (skeletons != null) {
      DLog.debug(TAG, "Got " + skeletons.length + " skeletons");
      // Indexed like skeletons. An entry stays null when that skeleton has no joints, and a joint
      // with a repeated name overwrites the earlier one.
      HashMap<String, SkeletonJoint>[] skeletonJointMap =
          new HashMap[skeletons.length];

      for (int i = 0; i < skeletons.length; i++) {
        Skeleton skel = skeletons[i];
        if (skel.joints != null) {
          skeletonJointMap[i] = new HashMap<String, SkeletonJoint>();
          for (int j = 0; j < skel.joints.length; j++) {
            if (isValidJoint(skel.joints[j])) {
              skeletonJointMap[i].put(skel.joints[j].name, skel.joints[j]);
            }
          }
        }
      }
      result.put("SkeletonJoints", skeletonJointMap);
      long position = frameModel.getImage().getTimestamp();

      for (Skeleton skele : skeletons) {
        boolean isPoseValid = false;
        for (int i = 0; i < skele.poseNames.length; i++) {
          if (skele.poseNames[i].equals("left_arm_up") || skele.poseNames[i].equals(
              "right_arm_up")) {
            // An arm-up pose posts an event only when the frame timestamp is more than 5e9 past
            // lastPoseTime. With lastPoseTime at 10e9, a frame at 14e9 posts nothing, while one at
            // 15.5e9 posts and becomes the new lastPoseTime.
            if (position - lastPoseTime > 5e9) {
              postEvent(ARPipelineListener.EVENT_ARM_UP, "Right ArmUp detected", null);
              lastPoseTime = position;
              isPoseValid = true;
            }
            // The first arm-up pose ends the scan of this skeleton's poses, whether or not an
            // event was posted.
            break;
          }
        }
        // Only a posted event stops the scan over skeletons, so each frame posts at most one
        // EVENT_ARM_UP.
        if (isPoseValid) {
          break;
        }
      }
    }
    return result;
  }

  @Override
  public void initialize(AREngineGLHelper helper) {
    engineFactory = new ARSkeletonEngineFactory(this, skeletonModel, jointModel, poseModel);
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
