/*
 * Turns the touch events of the attached view into listener calls. One-finger moves become
 * gestures with the phases HAS_STARTED, IS_ONGOING and HAS_ENDED. Any event with more than one
 * pointer marks the touch as multi-touch and, when pan-zoom is on, also goes to the
 * PinchZoomDetector, whose zoom and pan callbacks come back here and are passed on to the
 * listener. onTouch and pause share the dragging and multiTouch flags and the last position, and
 * each ACTION_DOWN resets them.
 */
package com.beltevik.sdk.viewer.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.gesture.GestureState;

/**
 * Turns the touches on a view into one-finger drags (reported as gestures with their phase) and,
 * when pan-zoom is enabled, two-finger pans and pinch zooms.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class TouchGestureDetector implements PinchZoomDetector.PinchListener {

    public interface Listener {
        void onPan(float dx, float dy);

        /** A pinch: the zoom factor and its focus point. */
        void onRotate(float dx, float dy, float angle);

        void onGesture(float dx, float dy, MotionEvent current, MotionEvent initialEvent,
                       GestureState state);

        void onTouchMove(float dx, float dy, MotionEvent motionEvent);

        void onTouchRelease(float dx, float dy, MotionEvent event);
    }

    private final PinchZoomDetector pinchZoomDetector;
    @Nullable private View view;
    @Nullable private Listener listener;
    @Nullable private MotionEvent initialEvent;
    private boolean panZoomEnabled = true;
    private boolean edgeSwipeEnabled = true;
    private boolean preventParentTouch = false;
    /**
     * True once a one-finger move has been reported, so the next move is IS_ONGOING and a release
     * or pause sends HAS_ENDED.
     */
    private boolean dragging = false;
    /**
     * Set by any event with two or more pointers; until the next ACTION_DOWN or pause, moves reach
     * only onTouchMove and not onGesture.
     */
    private boolean multiTouch = false;
    private float lastX;
    private float lastY;

    public TouchGestureDetector(Context context) {
        pinchZoomDetector = new PinchZoomDetector(context, this);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void attach(@Nullable View view, Listener listener) {
        // Unhooks the previous view so it stops feeding this detector; passing a null view only
        // detaches.
        if (this.view != null) {
            this.view.setOnTouchListener(null);
        }
        this.view = view;
        this.listener = listener;
        if (view != null) {
            view.setOnTouchListener((v, event) -> onTouch(event));
        }
    }

    public void setPanZoomEnabled(boolean enabled) {
        this.panZoomEnabled = enabled;
    }

    public void setEdgeSwipeEnabled(boolean enabled) {
        this.edgeSwipeEnabled = enabled;
    }

    public void setPreventParentTouch(boolean prevent) {
        this.preventParentTouch = prevent;
    }

    /** Ends a gesture in progress. */
    public void pause() {
        if (dragging && listener != null && initialEvent != null) {
            listener.onGesture(0, 0, initialEvent, initialEvent, GestureState.HAS_ENDED);
        }
        dragging = false;
        multiTouch = false;
    }

    private boolean onTouch(MotionEvent event) {
        // With no listener the event is not consumed, so it falls through to the view's own touch
        // handling.
        if (listener == null) {
            return false;
        }
        // Checked before the action switch, so every multi-pointer event, moves included, reaches
        // the pinch detector as well as the switch below.
        if (event.getPointerCount() > 1) {
            multiTouch = true;
            disallowParent(preventParentTouch);
            if (panZoomEnabled) {
                pinchZoomDetector.handleTouch(event);
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (initialEvent != null) {
                    initialEvent.recycle();
                }
                // A copy is kept because the framework reuses the event it passes in; the previous
                // copy is recycled first.
                initialEvent = MotionEvent.obtain(event);
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                multiTouch = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Deltas are measured from the previous event, not from the down point: a down at
                // (100, 200) and a move to (110, 195) give dx 10, dy -5 and HAS_STARTED; a further
                // move to (130, 195) gives dx 20, dy 0 and IS_ONGOING.
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();
                listener.onTouchMove(dx, dy, event);
                if (multiTouch) {
                    return true;
                }
                GestureState state = dragging ? GestureState.IS_ONGOING : GestureState.HAS_STARTED;
                dragging = true;
                // While dragging, the parent may not intercept the touch if edge swipes are
                // enabled; the release below hands interception back to it.
                disallowParent(edgeSwipeEnabled);
                listener.onGesture(dx, dy, event, initialEvent, state);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                // A tap with no move gets onTouchRelease but no HAS_ENDED gesture.
                if (dragging) {
                    listener.onGesture(dx, dy, event, initialEvent, GestureState.HAS_ENDED);
                }
                listener.onTouchRelease(dx, dy, event);
                dragging = false;
                disallowParent(false);
                return true;
            }
            default:
                return true;
        }
    }

    private void disallowParent(boolean disallow) {
        ViewParent parent = view != null ? view.getParent() : null;
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public void onZoom(float scale, float focusX, float focusY) {
        // The pinch's scale and focus point are passed to onRotate in that order.
        if (listener != null) {
            listener.onRotate(scale, focusX, focusY);
        }
    }

    @Override
    public void onPan(float dx, float dy) {
        if (listener != null) {
            listener.onPan(dx, dy);
        }
    }
}
