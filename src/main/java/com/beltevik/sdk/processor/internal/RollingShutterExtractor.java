/*
 * Lets the encoder draw through rolling shutter compensation when it is enabled, and otherwise
 * uses the parent encoder. createEncoder builds a compensator from the backup and fyuse data,
 * updateRollingShutter passes it each frame counter, and stop releases it after the parent stops.
 * setRollingShutterEnabled must be called before createEncoder to have any effect.
 */
package com.beltevik.sdk.processor.internal;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

import beltevik.vislib.Fyuse;

/**
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class RollingShutterExtractor extends AbstractCodecSurface {
    private static final String TAG = "RSCEGLExtractor";

    protected FyuseBackup backup;
    protected boolean rollingShutterEnabled = false;
    protected RollingShutterCompensator rollingShutter;
    protected Fyuse fyuse;

    public RollingShutterExtractor(Fyuse fyuse, FyuseBackup backup, int width, int height) {
        super(width, height);
        this.fyuse = fyuse;
        this.backup = backup;
    }

    /**
     * Enables rolling shutter compensation.
     *
     * @param enable
     */
    public void setRollingShutterEnabled(boolean enable) {
        rollingShutterEnabled = enable;
    }

    @Override
    public void stop() {
        super.stop();
        if (rollingShutter != null) {
            rollingShutter.release();
        }
    }

    protected void updateRollingShutter(int counter) {
        if (rollingShutterEnabled) {
            // The compensator is null when createEncoder has not run or its setup failed, and then
            // the call is skipped.
            if (rollingShutter != null)
                rollingShutter.setFrameTime(counter);
        }
    }

    @Override
    protected VerticesSource createEncoder() {
        VerticesSource res = null;

        if (rollingShutterEnabled) {
            try {
                rollingShutter = new RollingShutterCompensator(backup, fyuse);
                res = rollingShutter.getVertices();
            } catch (IllegalStateException ex) {
                DLog.error(TAG, "Error enabling rolling shutter compensation");
                // Clearing the field keeps stop and updateRollingShutter away from a compensator
                // whose setup failed.
                rollingShutter = null;
            }
            // A null vertex source also falls back to the parent's encoder.
            if (res != null) {
                return res;
            }
        }

        return super.createEncoder();
    }
}
