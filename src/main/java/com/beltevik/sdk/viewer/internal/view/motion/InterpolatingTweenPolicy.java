/*
 * Swipe policy that maps a normalized end position onto the frame range and decides when motion
 * should produce a tween event. Non-cyclic frame sets, and any set once the gesture has ended,
 * emit only on a frame index change, snapped to the whole frame. Cyclic sets mid-gesture emit at
 * the fractional position when it moves by at least TOLERANCE.
 */
package com.beltevik.sdk.viewer.internal.view.motion;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.coroutines.MathUtil;
import com.beltevik.sdk.viewer.internal.gesture.GestureState;
import com.beltevik.sdk.viewer.internal.view.motion.InputProcessor.MotionState;
import com.beltevik.sdk.viewer.internal.view.motion.InputProcessor.TweenEvent;
import com.beltevik.sdk.viewer.internal.view.tweening.TweenComputer;
import com.beltevik.sdk.viewer.internal.view.tweening.TweenState;

import app.codec.FyuseFrameSet;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class InterpolatingTweenPolicy implements SwipePolicy<TweenState> {

    private static final float TOLERANCE = 0.0001f;

    @Override
    public float adjustDelta(float delta, @NonNull MotionState motion, @NonNull FrameSet frameSet) {
        return delta;
    }

    @Override
    public FyuseFrameSet<TweenState> createFrame(@NonNull TweenEvent<TweenState> event, @NonNull FrameSet frameSet) {
        return TweenComputer.tween(event.info, frameSet);
    }

    @Override
    public TweenEvent<TweenState> buildTweenEvent(float finalPosition, @NonNull FrameSet frameSet) {
        final int delta = frameSet.getLastIndex() - frameSet.getFirstIndex();
        // finalPosition is clamped to [0, 1] before scaling, then the result is clamped to the
        // set's min and max positions; with first index 10 and last 30, 0.25 gives 10 + 0.25 * 20
        // = 15.0 and 1.4 gives 30, and a position of 15.6 floors to frame 15.
        final float position = MathUtil.clamp(
                frameSet.getFirstIndex() + Math.max(0, Math.min(1, finalPosition)) * delta,
                frameSet.getMinPosition(), frameSet.getMaxPosition());
        final int frameIndex = (int) Math.floor(position);
        return new TweenEvent<>(new TweenState(position, frameIndex), finalPosition);
    }

    @Nullable
    @Override
    public TweenEvent resolveTweenEvent(@NonNull final MotionState motion, @NonNull FrameSet frameSet, @NonNull GestureState scrollState) {
        if (!frameSet.isCyclic() || scrollState == GestureState.HAS_ENDED) {
            if (motion.previousIndex != motion.frameIndex) {
                return new TweenEvent<>(new TweenState(motion.frameIndex, motion.frameIndex),
                        motion.tweenTarget);
            }
        } else if (Math.abs(motion.previousPosition - motion.position) >= TOLERANCE) {
            // In this branch a frame index change without a position change of at least TOLERANCE
            // returns null.
            return new TweenEvent<>(new TweenState(motion.position, motion.frameIndex),
                    motion.tweenTarget);
        }
        return null;
    }
}
