package com.beltevik.sdk.common.ext.internal.compute;

import androidx.annotation.RestrictTo;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import com.beltevik.sdk.common.ext.internal.gl.GlCommandQueue;

import proguard.KeepLib;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface Recorder extends FrameListener
{
    /**
     * Capture stopped without issue.
     */
    @KeepLib
    String STOPPED_SUCCESS = "Stopped success";

    /**
     * Stop triggered by the user.
     */
    @KeepLib
    String STOPPED_REASON_USER = "User initiated";

    /**
     * Maximum capture length reached.
     */
    @KeepLib
    String STOPPED_REASON_MAX_FRAMES = "Maximum capture length reached.";

    /**
     * Capture terminated unexpectedly.
     */
    @KeepLib
    String STOPPED_REASON_TERMINATED_PREMATURELY = "Capture terminated unexpectedly.";

    /**
     * The camera moved backwards.
     */
    @KeepLib
    String STOPPED_REASON_CAMERA_MOVED_BACKWARDS = "Camera moved backwards";

    /**
     * An enabled validation failed during capture.
     */
    @KeepLib
    String STOPPED_REASON_FAILED_VALIDATION = "Enabled validation failed during capture";


    /** @hide */
    @Retention(RetentionPolicy.SOURCE)
    @KeepLib
    @interface STOP_REASON
    {

    }

    /** @hide */
    void start();

    /**
     * Receives status messages and deferred work for the recording; see ProcessingCallback.
     */
    void setCallback(ProcessingCallback cb);

    /**
     * Uses the given GL command queue and target folder. Callers must handle both a thrown
     * exception and a false return.
     */
    boolean startRecording(GlCommandQueue mGL, File folder) throws Exception;

    boolean isRecording();

    /**
     * Ends the recorder's lifetime; no further calls are expected after it.
     */
    void release();
}
