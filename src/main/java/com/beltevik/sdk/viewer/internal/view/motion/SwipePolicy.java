package com.beltevik.sdk.viewer.internal.view.motion;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.scale.FloatProvider;
import com.beltevik.sdk.viewer.internal.gesture.GestureState;

import app.codec.FyuseFrameSet;

/**
 * Drives swipe input and seeking. Calls other than adjustDelta are made under the InputProcessor
 * lock.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface SwipePolicy<TweeningInfoType extends FloatProvider> {
    /**
     * Constructs a FyuseFrameSet for the given event.
     *
     * @return a FyuseFrameSet with only image data and associated tweening information.
     */
    public FyuseFrameSet<TweeningInfoType>
    createFrame(@NonNull InputProcessor.TweenEvent<TweeningInfoType> event,
                @NonNull FrameSet fyuse);

    /**
     * Builds a tween event from the raw value.
     *
     * @param progress the progress to build the event for
     * @param fyuse    the fyuse the event refers to
     */
    public InputProcessor.TweenEvent<TweeningInfoType>
    buildTweenEvent(float progress, @NonNull FrameSet fyuse);

    /**
     * Returning null emits nothing for this update. state is HAS_ENDED on the last update of a
     * gesture.
     */
    @Nullable
    public InputProcessor.TweenEvent<TweeningInfoType>
    resolveTweenEvent(@NonNull InputProcessor.MotionState ms,
                      @NonNull FrameSet fyuse,
                      GestureState state);

    /**
     * Control the delta after gravity has been applied but before the delta is added onto the
     * positional variable.
     *
     * @param delta the delta after gravity has been applied
     * @return the actual delta to move the animation
     */
    public float
    adjustDelta(float delta, @NonNull InputProcessor.MotionState state, @NonNull FrameSet fyuse);
}
