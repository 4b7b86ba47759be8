package com.beltevik.sdk.viewer.internal.view.tweening;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.view.motion.FrameSet;

import app.codec.FyuseFrameSet;
import app.codec.core.FyuseImage;

/**
 * Builds the frame set of a tween: the frame at or below the position and, when the position lies
 * between two frames, the next one with the blend between them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public final class TweenComputer {

    private TweenComputer() {
    }

    /** Null while the frame below the position is not loaded. */
    @Nullable
    public static FyuseFrameSet<TweenState> tween(TweenState state, FrameSet frameSet) {
        float position = frameSet.clampPosition(state.getScale());
        int first = (int) Math.floor(position);
        FyuseImage firstImage = frameSet.getImage(first);
        if (firstImage == null) {
            return null;
        }
        FyuseFrameSet<TweenState> set = new FyuseFrameSet<TweenState>().setImage(firstImage, first);
        float blend = position - first;
        // the frame after the last one of a closed loop is its first
        int next = first + 1 > frameSet.getMaxFrame() && frameSet.isCyclic() ? frameSet.getMinFrame() : first + 1;
        FyuseImage nextImage = blend > 0f ? frameSet.getImage(next) : null;
        if (nextImage != null) {
            set.setImage(nextImage, next);
            state.setBlend(blend);
        } else {
            state.setBlend(0f);
        }
        return set.setTweeningInfo(state);
    }
}
