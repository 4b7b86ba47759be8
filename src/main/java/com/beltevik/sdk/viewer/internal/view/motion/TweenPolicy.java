package com.beltevik.sdk.viewer.internal.view.motion;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.scale.FloatProvider;

import app.codec.FyuseFrameSet;

/**
 * Drives sensor input. adjustDelta shapes the delta, buildPositionEvent decides whether to emit,
 * and createFrame renders the event.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface TweenPolicy<TweeningInfoType extends FloatProvider> {
  /**
   * Constructs a FyuseFrameSet for the given event.
   *
   * @return a FyuseFrameSet with only image data and associated tweening information.
   */
  public FyuseFrameSet<TweeningInfoType> createFrame(@NonNull InputProcessor.PositionEvent<TweeningInfoType> event,
                                                     @NonNull FrameSet fyuse);

  /**
   * Returning null emits nothing and leaves the idle timer unstamped. Calls are made under the
   * InputProcessor lock.
   */
  @Nullable
  public InputProcessor.PositionEvent<TweeningInfoType> buildPositionEvent(@NonNull InputProcessor.MotionState state,
                                                                           @NonNull FrameSet fyuse);

  /**
   * Control the delta after gravity has been applied but before the delta is added onto the
   * positional variable.
   *
   * @param delta the delta after gravity has been applied
   * @return the actual delta to move the animation
   */
  public float adjustDelta(float delta, @NonNull InputProcessor.MotionState state, @NonNull FrameSet fyuse);
}
