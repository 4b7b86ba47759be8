package com.beltevik.sdk.common.internal;

import androidx.annotation.RestrictTo;

/**
 * The tweening data of a fyuse: which two frames, with which weights and transforms, make the
 * view at a frame position.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface IFrameBlender {

    boolean queryBlendingInfoForFrameId(float id, int[] frameId0, float[] alpha0, Object transform0,
                                        int[] frameId1, float[] alpha1, Object transform1);

    void setSizes(int cameraWidth, int cameraHeight, int width, int height, float globalScale);

    boolean setTweeningFileAndSizes(String tweeningFile, int cameraWidth, int cameraHeight, int width,
                                    int height, float globalScale);

    void setIndexingOffset(int offset);

    void setLoopClosed(boolean loopClosed, int startFrame, int endFrame);
}
