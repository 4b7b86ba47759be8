/*
 * Converts motion state into tween position events and leaves swipe deltas unchanged. Cyclic frame
 * sets emit an event at the fractional position whenever it moves by at least TOLERANCE; otherwise
 * an event is emitted only when the frame index changes, snapped to that whole frame, and
 * createFrame hands the event's state to TweenComputer.tween.
 */
package com.beltevik.sdk.viewer.internal.view.motion;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.view.motion.InputProcessor.MotionState;
import com.beltevik.sdk.viewer.internal.view.motion.InputProcessor.PositionEvent;
import com.beltevik.sdk.viewer.internal.view.tweening.TweenComputer;
import com.beltevik.sdk.viewer.internal.view.tweening.TweenState;

import app.codec.FyuseFrameSet;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ClampedTweenPolicy implements TweenPolicy<TweenState> {

    private static final float TOLERANCE = 0.0001f;

    @Override
    public float adjustDelta(float delta, @NonNull MotionState motion, @NonNull FrameSet frameSet) {
        return delta;
    }

    @Nullable
    @Override
    public FyuseFrameSet<TweenState> createFrame(@NonNull PositionEvent<TweenState> event, @NonNull FrameSet frameSet) {
        return TweenComputer.tween(event.info, frameSet);
    }

    @Nullable
    @Override
    public PositionEvent<TweenState> buildPositionEvent(@NonNull final MotionState motion, @NonNull FrameSet frameSet) {
        if (frameSet.isCyclic() && Math.abs(motion.previousPosition - motion.position) >= TOLERANCE) {
            return new PositionEvent<>(new TweenState(motion.position, motion.frameIndex),
                    motion.tweenTarget);
        }
        // Reached for non-cyclic sets or for moves below TOLERANCE; both TweenState values take
        // the frame index, so a move from index 3 to 4 yields TweenState(4, 4).
        if (motion.previousIndex != motion.frameIndex) {
            return new PositionEvent<>(new TweenState(motion.frameIndex, motion.frameIndex),
                    motion.tweenTarget);
        }
        return null;
    }
}
