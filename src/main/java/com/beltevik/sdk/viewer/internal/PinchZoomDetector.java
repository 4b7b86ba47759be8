/*
 * Passes touch events to a ScaleGestureDetector and turns two-finger gestures into zoom ratios and
 * pan offsets for an optional listener. handleTouch forwards each event to the platform detector,
 * whose callbacks into this class report zoom, and then tracks the two-finger focus point itself
 * to report pans. lastSpan holds the zoom state, and lastFocus with panning holds the pan state.
 */
package com.beltevik.sdk.viewer.internal;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Simple pinch detector class that notifies a listener about zoom and pan events.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PinchZoomDetector implements ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "PZDet";
    private static final float SCALE_EPSILON = 0.001f;
    /**
     * The focus must move at least this far on either axis between events before onPan is called.
     */
    private static final float PAN_THRESHOLD = 1f; // in px
    private boolean panning = false;
    private PointF lastFocus = new PointF();
    private float lastSpan = 0f;

    private ScaleGestureDetector detector = null;
    private PinchListener listener = null;

    public interface PinchListener {
        void onZoom(float scale, float focusX, float focusY);
        void onPan(float dx, float dy);
    }

    public PinchZoomDetector(Context context, @Nullable PinchListener listener) {
        detector = new ScaleGestureDetector(context, this);
        this.listener = listener;
    }

    public boolean handleTouch(MotionEvent event) {
        detector.onTouchEvent(event);
        // ACTION_UP ends panning. Any other action except ACTION_POINTER_UP, with exactly two
        // pointers down, starts or continues a pan. On ACTION_POINTER_UP the count still includes
        // the lifting finger, so that event is excluded from moving lastFocus.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP &&
                event.getPointerCount() <= 2) {
            panning = false;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP &&
                event.getPointerCount() == 2) {
            if (!panning) {
                // Just started panning, set the first focus.
                lastFocus.set(detector.getFocusX(), detector.getFocusY());
                panning = true;
            } else {
                float dx = detector.getFocusX() - lastFocus.x;
                float dy = detector.getFocusY() - lastFocus.y;
                if (listener != null && (Math.abs(dx) >= PAN_THRESHOLD || Math.abs(dy) >= PAN_THRESHOLD)) {
                    listener.onPan(dx, dy);
                }
                // lastFocus updates on every event, even below the threshold, so a drift such as
                // 0.4 px per event is never reported.
                lastFocus.set(detector.getFocusX(), detector.getFocusY());
            }
        }
        // True while a two-finger pan is tracked, so callers can tell the gesture is in use.
        return panning;
    }

    // ScaleGestureDetector.OnScaleGestureListener implementation.
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The ratio compares consecutive spans: 300 px after 250 px gives 1.2. Ratios within 0.1%
        // of 1 are not reported. If no span has been recorded yet, 2.0 is reported.
        float scale = 2.0f;
        if (lastSpan > 0.0f) {
            scale = detector.getCurrentSpan() / lastSpan;
        }
        lastSpan = detector.getCurrentSpan();
        if (scale < (1.0f - SCALE_EPSILON) || scale > (1.0f + SCALE_EPSILON)) {
            if (listener != null) {
                listener.onZoom(scale, detector.getFocusX(), detector.getFocusY());
            }
        }
        return true;
    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Seeding the span at gesture start makes the first onScale a ratio against the starting
        // span.
        lastSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

}
