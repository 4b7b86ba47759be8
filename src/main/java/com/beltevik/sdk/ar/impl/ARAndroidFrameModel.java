package com.beltevik.sdk.ar.impl;

import com.beltevik.sdk.ar.Silhouette;

import proguard.KeepNative;

/**
 * One camera image handed to the AR engine, and what the engine found in it. Stand-in for the
 * native frame model: the engine stand-in finds nothing, so the results are empty.
 */
@KeepNative
public class ARAndroidFrameModel {
    private ARAndroidImageSource image;

    public ARAndroidFrameModel(ARAndroidImageSource image, Object imuSource) {
        this.image = image;
    }

    public static long getCPtr(ARAndroidFrameModel model) {
        return 0;
    }

    /** Whether the model still holds its image (delete drops it). */
    public boolean isNativeValid() {
        return image != null;
    }

    public ARAndroidImageSource getImage() {
        return image;
    }

    public ARObject[] getObjects() {
        return new ARObject[0];
    }

    public Skeleton[] getSkeletons() {
        return new Skeleton[0];
    }

    public DetectionWrapper[] getDetections() {
        return new DetectionWrapper[0];
    }

    public Silhouette getSilhouette() {
        return null;
    }

    public void delete() {
        image = null;
    }
}
