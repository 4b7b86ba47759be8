/*
 * Default swipe policy used by InputProcessor. Deltas pass through unchanged, and a tween event is
 * produced only when the snapped frame index changes during a scroll. Seeking maps a progress
 * fraction to a whole frame. A frame set is built from the image at the event's integer frame
 * index.
 */
package com.beltevik.sdk.viewer.internal.view.motion;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.coroutines.MathUtil;
import com.beltevik.sdk.viewer.internal.gesture.GestureState;
import com.beltevik.sdk.viewer.internal.view.tweening.FrameTweeningInfo;

import app.codec.FyuseFrameSet;
import app.codec.core.FyuseImage;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NoTweenSwipePolicy implements SwipePolicy<FrameTweeningInfo> {
  private static final String LOG_TAG = "NoTweenSwipePolicy";

  @Override
  public float adjustDelta(float delta, @NonNull InputProcessor.MotionState state, @NonNull FrameSet fyuse) {
    return delta;
  }

  @Override
  public FyuseFrameSet<FrameTweeningInfo> createFrame(@NonNull InputProcessor.TweenEvent<FrameTweeningInfo> motion, @NonNull FrameSet fyuse) {
    // The info value is truncated to an int. A missing image is logged with the frame set id and
    // gives null.
    int frame = (int) motion.info.getValue();
    FyuseImage img = fyuse.getImage(frame);
    if (img == null) {
      DLog.error(LOG_TAG, "Got a null image for frame " + frame + " on non-tween Fyuse for ID " + fyuse.getId());
      return null;
    }
    return new FyuseFrameSet<FrameTweeningInfo>()
            .setImage(img, frame)
            .setTweeningInfo(motion.info);
  }

  @Override
  public InputProcessor.TweenEvent<FrameTweeningInfo>
  buildTweenEvent(float progress, @NonNull FrameSet fyuse) {
    // Progress is clamped to [0, 1], scaled by the start-to-end span and clamped into [min frame,
    // max frame]. Example: start 10, end 50 and progress 0.5 give frame 30, while progress 1.5
    // gives 50.
    int delta = fyuse.getEndFrame() - fyuse.getStartFrame();
    int frameIdx = MathUtil.clamp(
            fyuse.getStartFrame() + (int) (Math.max(0, Math.min(1, progress)) * delta),
            fyuse.getMinFrame(),
            fyuse.getMaxFrame());
    return new InputProcessor.TweenEvent<FrameTweeningInfo>(new FrameTweeningInfo(frameIdx), progress);
  }

  @Nullable
  @Override
  public InputProcessor.TweenEvent<FrameTweeningInfo>
  resolveTweenEvent(@NonNull InputProcessor.MotionState ms,
                    @NonNull FrameSet fyuse,
                    @NonNull GestureState state) {
    // The gesture state does not affect the result. The event carries tweenTarget, the position as
    // a fraction of the frame span, as its progress.
    if (ms.previousIndex != ms.frameIndex) {
      return new InputProcessor.TweenEvent<FrameTweeningInfo>(
              new FrameTweeningInfo(ms.frameIndex),
              ms.tweenTarget
      );
    }
    return null;
  }
}
