package com.beltevik.sdk.common.ext.internal.compute;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface FrameHandler
{
    /**
     * Pushes a frame.
     *
     * @param model frame model
     * @param timestamp frame timestamp
     * @return false if the frame was taken for processing, true if it was skipped.
     */
    boolean handleFrame(ARAndroidFrameModel model, long timestamp);
}
