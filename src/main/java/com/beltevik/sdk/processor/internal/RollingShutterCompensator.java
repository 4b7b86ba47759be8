package com.beltevik.sdk.processor.internal;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

import beltevik.vislib.Fyuse;
import beltevik.vislib.RollingShutterCompensation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Rolling shutter compensation for the frames of a processed fyuse: vislib computes a grid of
 * vertices per frame, which the renderer draws instead of a plain quad.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RollingShutterCompensator {

    private final RollingShutterCompensation compensation = new RollingShutterCompensation();
    private final FloatBuffer grid;

    /**
     * @throws IllegalStateException when vislib cannot set up the compensation for this fyuse
     */
    public RollingShutterCompensator(FyuseBackup backup, Fyuse fyuse) {
        if (!compensation.initialize((int) fyuse.getCameraSize().getWidth(), (int) fyuse.getCameraSize().getHeight(), 0, 0)) {
            throw new IllegalStateException("rolling shutter compensation unavailable for " + backup.getPath());
        }
        grid = ByteBuffer.allocateDirect(compensation.numberOfGridVertices() * 16)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public VerticesSource getVertices() {
        return new VerticesSource() {
            @Override
            public FloatBuffer getVertices() {
                return grid;
            }

            @Override
            public int getVertexCount() {
                return compensation.numberOfGridVertices();
            }

            @Override
            public int getDrawMode() {
                return GLES20.GL_TRIANGLES;
            }
        };
    }

    /**
     * Computes the grid for the given frame.
     */
    public void setFrameTime(int frame) {
        compensation.gridVerticesOffline(grid, frame, false);
    }

    public void release() {
        compensation.deinitialize();
    }
}
