package com.beltevik.sdk.viewer.internal.view.tweening;

import androidx.annotation.RestrictTo;

/** The tweening info of a whole frame: its index, with no position between frames. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FrameTweeningInfo extends FloatTweenValue {

    public FrameTweeningInfo(int frameIndex) {
        super(frameIndex);
    }

    public float getFrameIndex() {
        return value;
    }
}
