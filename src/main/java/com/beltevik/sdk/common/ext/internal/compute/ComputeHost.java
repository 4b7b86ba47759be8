package com.beltevik.sdk.common.ext.internal.compute;

import androidx.annotation.AnyThread;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.internal.compute.pipeline.ARPipelineInterface;

/**
 * Abstracts the way that the AR pipeline receives frames.
 *
 * @see ARFrameProcessor
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ComputeHost
{

    /**
     * Begins receiving frames.
     */
    @AnyThread
    void begin();

    boolean isRunning();

    void setFrameListener(FrameListener fl);

    /**
     * Injects the AR pipeline into this compute host.
     * @param pipeline AR native pipeline
     */
    void setPipeline(ARPipelineInterface pipeline);

    /**
     * The processor that handles this host's frames.
     */
    ARFrameProcessor getProcessor();

    void release();

    /**
     * Number of frames still in flight for this host.
     */
    int getPendingCount();
}
