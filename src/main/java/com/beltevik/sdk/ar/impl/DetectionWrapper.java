/*
 * Gives Java access to one native detection through the long cPtr and an ownership flag. Each
 * public getter forwards cPtr and this to a matching static native method and returns its value.
 * delete frees native memory only when this object owns it, then sets cPtr to 0, and finalize
 * calls delete. getSkeleton and getFaceLandmarks wrap the returned pointers in owning
 * SkeletonWrapper objects, which Skeleton walks joint by joint.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
class DetectionWrapper {
  /**
   * Native address of the detection; 0 after delete or after the no-argument constructor.
   */
  protected transient long cPtr;
  /**
   * True when delete should free the native object; a field default of false leaves the memory to
   * its other holder.
   */
  protected transient boolean cMemOwn;

  protected DetectionWrapper() {
    this.cPtr = 0;
  }

  public DetectionWrapper(long cPtr, boolean cMemOwn) {
    this.cPtr = cPtr;
    this.cMemOwn = cMemOwn;
  }

  /**
   * Maps null to 0 so callers can pass an absent wrapper as a 0 address.
   */
  protected static long getCPtr(DetectionWrapper obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  private static native long delete(long cPtr);

  private static native int getFrameIndex(long cPtr, DetectionWrapper self);

  private static native int getId(long cPtr, DetectionWrapper self);

  private static native float getCenterX(long cPtr, DetectionWrapper self);

  private static native float getCenterY(long cPtr, DetectionWrapper self);

  private static native float getConfidence(long cPtr, DetectionWrapper self);

  private static native float[] getBBox(long cPtr, DetectionWrapper self);

  private static native String getLabel(long cPtr, DetectionWrapper self);

  private static native String[] getDetectedPoses(long cPtr, DetectionWrapper self);

  private static native long getSkeleton(long cPtr, DetectionWrapper self);

  private static native long getFaceLandmarks(long cPtr, DetectionWrapper self);

  private static native double getTimestamp(long cPtr, DetectionWrapper self);

  private static native boolean hasSkeleton(long cPtr, DetectionWrapper self);

  private static native boolean hasFaceLandmarks(long cPtr, DetectionWrapper self);

  private static native double[] getTorsoOrientation(long cPtr, DetectionWrapper self);

  private static native double[] getHeadOrientation(long cPtr, DetectionWrapper self);

  private static native double[] getAccurateHeadOrientation(long cPtr, DetectionWrapper self);

  private static native double getTorso2DLength(long cPtr, DetectionWrapper self);

  private static native double getTorso3DLength(long cPtr, DetectionWrapper self);

  /**
   * The method is synchronized, and it clears cMemOwn before the native call, so a second call,
   * including the one from finalize, never frees twice. A wrapper that does not own its memory
   * only forgets the address.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  public int getFrameIndex() {
    return getFrameIndex(cPtr, this);
  }

  public int getId() {
    return getId(cPtr, this);
  }

  public float getCenterX() {
    return getCenterX(cPtr, this);
  }

  public float getCenterY() {
    return getCenterY(cPtr, this);
  }

  public float getConfidence() {
    return getConfidence(cPtr, this);
  }

  public float[] getBBox() {
    return getBBox(cPtr, this);
  }

  public String getLabel() {
    return getLabel(cPtr, this);
  }

  public String[] getDetectedPoses() {
    return getDetectedPoses(cPtr, this);
  }

  /**
   * Each call wraps the returned address in a new owning SkeletonWrapper. Skeleton calls this only
   * after hasSkeleton returns true.
   */
  public SkeletonWrapper getSkeleton() {
    return new SkeletonWrapper(getSkeleton(cPtr, this), true);
  }

  /**
   * Face landmarks come back in the same SkeletonWrapper type as body joints, also as owning
   * wrappers.
   */
  public SkeletonWrapper getFaceLandmarks() {
    return new SkeletonWrapper(getFaceLandmarks(cPtr, this), true);
  }

  public double getTimestamp() {
    return getTimestamp(cPtr, this);
  }

  public boolean hasSkeleton() {
    return hasSkeleton(cPtr, this);
  }

  public boolean hasFaceLandmarks() {
    return hasFaceLandmarks(cPtr, this);
  }

  /**
   * Skeleton stores these returned arrays directly, without copying them.
   */
  public double[] getTorsoOrientation() {
    return getTorsoOrientation(cPtr, this);
  }

  public double[] getHeadOrientation() {
    return getHeadOrientation(cPtr, this);
  }

  public double[] getAccurateHeadOrientation() {
    return getAccurateHeadOrientation(cPtr, this);
  }

  public double getTorso2DLength() {
    return getTorso2DLength(cPtr, this);
  }

  public double getTorso3DLength() {
    return getTorso3DLength(cPtr, this);
  }
}
