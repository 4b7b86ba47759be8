/*
 * Default position policy that InputProcessor uses when it is given no TweenPolicy. Motion deltas
 * pass through unchanged. A position event is produced only when the snapped frame index has
 * changed. Each event becomes a frame set holding the image for one whole frame.
 */
package com.beltevik.sdk.viewer.internal.view.motion;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.view.tweening.FrameTweeningInfo;

import app.codec.FyuseFrameSet;
import app.codec.core.FyuseImage;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DefaultTweenPolicy implements TweenPolicy<FrameTweeningInfo> {
  @Override
  public float adjustDelta(float delta, @NonNull InputProcessor.MotionState state, @NonNull FrameSet fyuse) {
    return delta;
  }

  @Override
  public FyuseFrameSet<FrameTweeningInfo> createFrame(InputProcessor.PositionEvent<FrameTweeningInfo> motion, FrameSet fyuse) {
    // The event's info value is truncated to an int, so only whole frames are looked up. A missing
    // image gives null, which processPositionEvent hands back to its caller as is.
    int frame = (int) motion.info.getValue();
    FyuseImage img;
    img = fyuse.getImage(frame);
    if (img == null)
      return null;
    return new FyuseFrameSet<FrameTweeningInfo>()
        .setImage(img, frame)
        .setTweeningInfo(motion.info);
  }

  @Override
  @Nullable
  public InputProcessor.PositionEvent<FrameTweeningInfo> buildPositionEvent(InputProcessor.MotionState motionState, FrameSet fyuse) {
    // setPosition moves the old index into previousIndex, so equal indexes mean the sample stayed
    // within the same snapped frame. The event's progress is tweenTarget, the position as a
    // fraction of the start-to-end frame span.
    if (motionState.previousIndex != motionState.frameIndex) {
      return new InputProcessor.PositionEvent<FrameTweeningInfo>(
          new FrameTweeningInfo(motionState.frameIndex),
          motionState.tweenTarget
      );
    }
    return null;
  }
}
