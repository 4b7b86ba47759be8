package com.beltevik.sdk.viewer.internal.view;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.IFrameBlender;
import com.beltevik.sdk.common.internal.Magic;
import com.beltevik.sdk.common.internal.opengl.MatrixUtils;

import java.io.File;

/**
 * How two neighbouring frames blend into a tween (NativeFrameBlender answers it from the fyuse's
 * tweening data).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public final class FrameBlending {

    private FrameBlending() {
    }

    public interface Blender {
        /** The two frames and their weights and transforms at a frame position, or null. */
        @Nullable
        BlendingInfo getBlendingInfo(float frameNum);

        void attachFrameBlender(IFrameBlender frameBlender, Magic magic);

        void loadTweeningFile(File tweeningFile, Magic magic);
    }

    public static class BlendingInfo {
        public int frameId0;
        public float alpha0;
        public MatrixUtils.AffineMatrix transform0;
        public int frameId1;
        public float alpha1;
        public MatrixUtils.AffineMatrix transform1;
    }
}
