package com.beltevik.sdk.common.ext.internal.compute;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.internal.ArFrameMap;
import com.beltevik.sdk.common.ext.internal.gl.GlCommandQueue;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface FrameListener
{

    /**
     * @param mGL command queue the frame is delivered on
     * @param fm the frame
     * @param timestamp frame timestamp
     */
    boolean onFrame(GlCommandQueue mGL, ArFrameMap fm, long timestamp);
}
