/*
 * Builds a plain Java snapshot of one detection, copying values out of a DetectionWrapper into
 * public fields. The constructor always copies the track id and bounding box. Joints, poses, torso
 * data and head orientation are copied only when a skeleton exists, and face landmarks only when
 * present. Joints are named by position from jointNames, and face landmarks by their index. The
 * no-argument constructor leaves every field at its initializer.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * Adapts the skeleton data necessary for AR app.
 */
@KeepNative
public class Skeleton {
    /**
     * Looked up by joint index, not through JointType, whose order differs. A native skeleton must
     * therefore have at most 20 joints.
     */
    public final String[] jointNames = {"RAnk", "RKne", "RHip", "LHip", "LKne", "LAnk", "Pelv", "Thrx", "Neck", "Head", "RWri", "RElb",
            "RSho", "LSho", "LElb", "LWri", "LEye", "REye", "LEar", "REar"};

    /**
     * Stays as three zeros unless a skeleton is present; otherwise it is replaced by the native
     * array, whatever its length.
     */
    public double[] torsoOrientation = new double[3];
    /**
     * Four zeros stay unless the skeleton is extended and the native value has a nonzero norm.
     */
    public double[] headOrientation = new double[4];
    public double torso2DLength;
    public double torso3DLength;
    public float[] boundingBox = new float[4];
    /**
     * poseNames, joints and faceLandmarks stay null when the detection lacks the matching data.
     */
    public String[] poseNames;
    public int trackId;
    public boolean hasFace = false;
    public double[] accurateHeadOrientation = new double[4];

    public SkeletonJoint[] joints;
    public SkeletonJoint[] faceLandmarks;
    /**
     * True only when the skeleton has more than 16 joints.
     */
    public boolean extended;

    public Skeleton() {

    }

    /**
     * Every value is read through native calls, so detectionWrapper must still hold a live
     * pointer. The owning skeleton and joint wrappers made here are never deleted explicitly and
     * are freed through their finalize.
     */
    public Skeleton(DetectionWrapper detectionWrapper) {
        trackId = detectionWrapper.getId();
        boundingBox = detectionWrapper.getBBox();
        if (detectionWrapper.hasSkeleton()) {
            poseNames = detectionWrapper.getDetectedPoses();
            SkeletonWrapper skeletonWrapper = detectionWrapper.getSkeleton();
            joints = new SkeletonJoint[skeletonWrapper.size()];
            // The loop condition calls size(), a native call, on every iteration.
            for (int jointNum = 0; jointNum < skeletonWrapper.size(); ++jointNum) {
                SkeletonJointWrapper iw = skeletonWrapper.get(jointNum);
                joints[jointNum] = new SkeletonJoint();
                joints[jointNum].position = iw.getPosition();
                joints[jointNum].inferred = iw.isInferred();
                joints[jointNum].visible = iw.isValid();
                joints[jointNum].hasValidDepth = iw.hasValidDepth();
                joints[jointNum].name = jointNames[jointNum];
            }
            // For example, 20 joints gives true, and 16 joints gives false, so the head
            // orientation is then left at zeros.
            extended = (skeletonWrapper.size() > 16) ? true : false;
            torsoOrientation = detectionWrapper.getTorsoOrientation();
            // getHeadOrientation is called twice, once for the norm test and once for the stored
            // value.
            if (extended && normGreaterThanZero(detectionWrapper.getHeadOrientation())) {
                headOrientation = detectionWrapper.getHeadOrientation();
            }
            torso2DLength = detectionWrapper.getTorso2DLength();
            torso3DLength = detectionWrapper.getTorso3DLength();
        }

        // This check is independent of hasSkeleton, so a detection can carry landmarks without
        // joints.
        if (detectionWrapper.hasFaceLandmarks()) {
            SkeletonWrapper skeletonWrapper = detectionWrapper.getFaceLandmarks();
            this.faceLandmarks = new SkeletonJoint[skeletonWrapper.size()];
            for (int jointNum = 0; jointNum < skeletonWrapper.size(); ++jointNum) {
                SkeletonJointWrapper iw = skeletonWrapper.get(jointNum);
                this.faceLandmarks[jointNum] = new SkeletonJoint();
                this.faceLandmarks[jointNum].position = iw.getPosition();
                this.faceLandmarks[jointNum].inferred = iw.isInferred();
                this.faceLandmarks[jointNum].visible = iw.isValid();
                this.faceLandmarks[jointNum].hasValidDepth = iw.hasValidDepth();
                // Landmarks have no name table, so indices 0, 1, 2 and so on become the strings
                // "0", "1", "2".
                this.faceLandmarks[jointNum].name = Integer.toString(jointNum);
            }
            hasFace = true;
            // Replaces the default only for a nonzero vector, and again reads the native value
            // twice.
            if (normGreaterThanZero(detectionWrapper.getAccurateHeadOrientation())) {
                accurateHeadOrientation = detectionWrapper.getAccurateHeadOrientation();
            }
        }
    }

    /**
     * Reads exactly the first four entries, so q needs length four or more. For example, {0,0,0,0}
     * gives false and {0,0,0,1} gives norm 1, so true. A NaN entry also gives false.
     */
    private boolean normGreaterThanZero(double[] q) {
        double norm = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        if (norm > 0.) {
            return true;
        }
        return false;
    }

    /**
     * Different Poses that can be detected with this build.
     */
    public enum PoseType {
        SkeletonPoseTypeFashionL,
        SkeletonPoseTypeFashionR,
        SkeletonPoseTypeWonderWoman,
        SkeletonPoseTypeShowL,
        SkeletonPoseTypeShowR,
        SkeletonPoseTypeShowBoth,
        SkeletonPoseTypeArmUpL,
        SkeletonPoseTypeArmUpR,
        SkeletonPoseTypeArmUpBoth,
        SkeletonPoseTypeStrong,
        SkeletonPoseTypeArmsCrossed,
        SkeletonPoseTypeKiss,
        SkeletonPoseTypeLegUpL,
        SkeletonPoseTypeLegUpR,
        SkeletonPoseTypeFeetDown;
    }

    public enum JointType {
        SkeletonJointTypeHead,
        SkeletonJointTypeNeck,
        SkeletonJointTypeThorax,
        SkeletonJointTypePelvis,
        SkeletonJointTypeShoulderR,
        SkeletonJointTypeShoulderL,
        SkeletonJointTypeElbowR,
        SkeletonJointTypeElbowL,
        SkeletonJointTypeWristR,
        SkeletonJointTypeWristL,
        SkeletonJointTypeHipR,
        SkeletonJointTypeHipL,
        SkeletonJointTypeKneeR,
        SkeletonJointTypeKneeL,
        SkeletonJointTypeAnkleR,
        SkeletonJointTypeAnkleL,
        SkeletonJointTypeEyeL,
        SkeletonJointTypeEyeR,
        SkeletonJointTypeEarL,
        SkeletonJointTypeEarR,
        /**
         * Its ordinal is 20, equal to the number of jointNames entries.
         */
        SkeletonJointTypeCount
    }
}
