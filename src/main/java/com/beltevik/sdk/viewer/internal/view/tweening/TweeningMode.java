package com.beltevik.sdk.viewer.internal.view.tweening;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.rendering.RenderDelegate;
import com.beltevik.sdk.viewer.internal.view.motion.DefaultTweenPolicy;
import com.beltevik.sdk.viewer.internal.view.motion.NoTweenSwipePolicy;
import com.beltevik.sdk.viewer.internal.view.motion.SwipePolicy;
import com.beltevik.sdk.viewer.internal.view.motion.TweenPolicy;
import com.beltevik.sdk.viewer.internal.view.rendering.NoTweenRenderDelegate;
import com.beltevik.sdk.viewer.internal.view.rendering.TransitionRenderDelegate;

/**
 * How frames follow input: the swipe and motion policies of the InputProcessor and the render
 * delegate that draws their frame sets. Each mode is its own class, which is how the display
 * control tells them apart.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public enum TweeningMode {
    /** Whole frames, drawn as they are. */
    DEFAULT {
        @Override
        public RenderDelegate createRenderDelegate() {
            return new NoTweenRenderDelegate();
        }
    },
    /** Whole frames, with a cross-fade between them. */
    TRANSITION {
        @Override
        public RenderDelegate createRenderDelegate() {
            return new TransitionRenderDelegate();
        }
    };

    public abstract RenderDelegate createRenderDelegate();

    public SwipePolicy createAnimator() {
        return new NoTweenSwipePolicy();
    }

    public TweenPolicy createInterpolator() {
        return new DefaultTweenPolicy();
    }
}
