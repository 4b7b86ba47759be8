package com.beltevik.sdk.viewer.internal.view;

import androidx.annotation.RestrictTo;

/**
 * Maps swipes and device rotation onto a frame position of a fyuse (the native display map is the
 * one implementation, NativeDisplayMap).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface DisplayMapBackend {

    /** The frame position after a swipe of (dx, dy). */
    double projectSwipe(double dx, double dy);

    /** The frame position for a rotation quaternion, seen in the given view rotation mode. */
    double projectQuaternion(double qx, double qy, double qz, double qw, int viewRotation);

    /** The frame position for a motion vector, seen in the given view rotation mode. */
    double projectVector(double dx, double dy, double dz, int viewRotation);

    void setSwipeMultiplier(double swipeMultiplier);

    void initialize(double initialFrame, double swipeDirectionX, double swipeDirectionY,
                    int startFrame, int endFrame, boolean loopClosed, float curvature);

    void setLoopClosed(boolean loopClosed);

    /** The view rotation modes the projections take. */
    final class Mode {
        private Mode() {
        }

        /**
         * Quarter turns (0..3) between the camera's image and the display: the display rotation
         * (a Surface.ROTATION_* value) plus the camera orientation in degrees, half a turn more
         * when the view is flipped.
         */
        public static int fromOrientation(int displayRotation, int cameraOrientation, boolean flipped) {
            int turns = displayRotation + cameraOrientation / 90 + (flipped ? 2 : 0);
            return ((turns % 4) + 4) % 4;
        }
    }
}
