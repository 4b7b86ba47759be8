package com.beltevik.sdk.viewer.internal.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.Overlay;
import com.beltevik.sdk.common.internal.OverlayManager;
import com.beltevik.sdk.common.rendering.AutoFitMode;
import com.beltevik.sdk.common.rendering.FyuseRenderer;
import com.beltevik.sdk.common.rendering.RendererFactory;
import com.beltevik.sdk.viewer.internal.MotionListener;
import com.beltevik.sdk.viewer.internal.MotionManager;
import com.beltevik.sdk.viewer.internal.SessionRecorder;
import com.beltevik.sdk.viewer.internal.TouchGestureDetector;
import com.beltevik.sdk.viewer.internal.analytics.GestureAnalytics;
import com.beltevik.sdk.viewer.internal.analytics.GestureRecordingSession;
import com.beltevik.sdk.viewer.internal.gesture.GestureState;
import com.beltevik.sdk.viewer.internal.motion.MotionData;
import com.beltevik.sdk.viewer.internal.view.motion.FrameSet;
import com.beltevik.sdk.viewer.internal.view.motion.InputProcessor;
import com.beltevik.sdk.viewer.internal.view.tweening.TweeningMode;

import app.codec.FyuseFrameSet;
import app.concurrent.AppExecutors;

import proguard.KeepLib;

/**
 * Orchestrates how an fyuse is displayed: it routes gestures and motion input to the
 * input processor and forwards the resulting frames to the renderer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FyuseDisplayControl<RENDERCLASS extends FyuseRenderer>
        implements InputProcessor.InputListener {
    private static final String TAG = "FyuseDisplayControl";
    /**
     * Potential gesture listener. If a gesture listener is set, it will get to consume the
     * gesture before it gets used by the view itself
     */
    public interface GestureListener {
        /**
         * Called when the gesture detector has seen some motion
         * @return whether the input was consumed or not. Returns true if it was desired to consume
         * the input and stop further processing by our view
         */
        boolean onGestureIntercepted(float dx, float dy, MotionEvent currentEvent,
                                            MotionEvent initialEvent,
                                            GestureState state);

        /**
         * Called when the touch point moves
         */
        void onMove(float dx, float dy, MotionEvent event);
    }

    /**
     * State listener, used to communicate state changes of this control to the outside
     */
    public interface StateListener {
        /**
         * Called when the listener gets attached to the control
         */
        void onAttached();

        /**
         * Called when the fyuse changes
         */
        void onFyuseChanged();

        /**
         * Called when the view is ready. This happens after the render surface has been set up
         */
        void onReady();
    }

    // the fyuse that will be displayed
    protected FrameSet fyuse;
    // the renderer that will be used
    protected RENDERCLASS renderer;
    // the motion listener
    protected MotionListener motionListener;
    //the base swipe detector to use for the view
    protected TouchGestureDetector edgeSwipeDetector;
    // listens to the gesture detector outputs
    protected TouchGestureDetector.Listener gestureListener;

    // do we allow motion listening? On by default
    protected boolean motionEnabled = true;
    // do we allow the use of swipes?
    protected boolean swipeEnabled = true;
    // running state
    protected PlaybackState state = PlaybackState.CREATED;
    // the tracked phone orientation
    protected int orientation = 0;
    // current rotation angle of the display
    protected float rotationAngle = 0;
    protected GestureHelper gestureHelper = null;
    // used primarily on touch based interfaces to allow the user to pan zoom the Fyuse
    protected boolean panZoomEnabled = true;
    // prevents the parent view from receiving move events when the user is using multiple fingers
    protected boolean preventParentTouch = false;
    // set by the view to be listened to
    protected GestureListener touchListener = null;
    //keeps track of what gets shoved forward to the render mechanism
    protected InputProcessor display;
    // state listener of this control
    protected StateListener listener;
    // tweening mode to use to view the fyuse
    protected TweeningMode tweening = null;
    // the intrinsic zoom applied to the renderer
    protected float intrinsicZoom = 1;
    /**
     * The current perspective value.
     * -1 implies that the fyuse is not open and the value of perspective is not known
     */
    protected float perspective = -1f;

    //default perspective of the fyuse
    protected float defaultPerspective = 0f;

    //enables edge swipe for the surface view
    protected boolean edgeSwipeEnabled = true;
    //enables navigation between frames
    protected boolean frameNavigationEnabled = true;
    //tells the surface view whether or not the fyuse should rotate with gravity
    //this includes "rotation", i.e. horizontal <-> vertical
    //and orientation  angle
    private boolean rotateWithGravity = true;
    // a recorder for the session
    protected SessionRecorder sessionRecorder = null;
    private GestureRecordingSession fyuseSession;
    private boolean loading = false;

    // renderer callback, seeds the first frame once the surface size is known
    protected FyuseRenderer.RendererListener renderCallback = new FyuseRenderer.RendererListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            // Takes the same lock as the synchronized methods, so display, fyuse and perspective
            // are read and written together with setFyuse, onTweenEvent and reset.
            synchronized (FyuseDisplayControl.this) {
                InputProcessor.TweenEvent event = null;
                if (display != null) {
                    display.setViewSize(width, height);
                    if (fyuse != null) {
                        // A perspective of -1 means it is not known yet (no frame shown since
                        // setFyuse or onStop), so the default perspective chosen in setFyuse is
                        // used instead.
                        float clampPerspective = getCurrentPerspective();
                        if (clampPerspective < 0) {
                            clampPerspective = defaultPerspective;
                        }
                        // The tween is processed right here instead of being enqueued, so the
                        // first frame for the new surface size is set before this callback
                        // returns.
                        event = display.seekTween(clampPerspective);
                        if (event != null) {
                            FyuseFrameSet frameSet = display.processTweenEvent(event);
                            if (frameSet != null) {
                                // The perspective is only updated when the tween actually produced
                                // a frame set; otherwise the old value, possibly -1, stays.
                                perspective = event.progress;
                                // Values up to 1.01 in either direction pass silently to allow
                                // small overshoot; anything beyond is only logged and still kept.
                                if ((perspective > 1.01f) || (perspective < -1.01f)) {
                                    DLog.warn(TAG, "Illegal perspective " + perspective
                                            + " set by fakeswipe in DC " + hashCode()
                                            + " with ID " + fyuse.getFyuseId());
                                }
                                renderer.setFrameSet(frameSet);
                                renderer.requestRender();
                            }
                        }
                    }
                }
            }
            // Called after every surface change, outside the lock, even when there is no display
            // or fyuse.
            if (listener != null) {
                listener.onReady();
            }
        }

        @Override
        public void onFrame(long frameNumber, float frameDelta) {
        }

    };

    /**
     * Creates a display control that can be set to a surface view.
     *
     * @param context      the activity context
     * @param factory      the way this renderer is to be created
     * @param tweeningmode the initial tweening mode used to render the scene
     * @param listener     state listener of this view. Gets to be called on certain view events
     */

    public FyuseDisplayControl(Context context, @NonNull RendererFactory<RENDERCLASS> factory,
                               @NonNull TweeningMode tweeningmode, @Nullable StateListener listener) {

        // create the renderer
        this.renderer = factory.create(tweeningmode.createRenderDelegate(), renderCallback);
        // set the initial tweening
        this.tweening = tweeningmode;
        // The input processor needs the renderer, so it is built after it; its tween and position
        // events come back to this control through setListener.
        this.display = new InputProcessor(renderer,
                tweeningmode.createAnimator(),
                tweeningmode.createInterpolator())
                .setListener(this);

        //initialize all input methods, gestures and motion sensors.
        this.initMotion();
        // Neither init registers anything with MotionManager; the motion listener is only added
        // later by enableMotionSensor, enableMotion or not at all.
        this.initGestures(context);

        // assign the state listener
        this.listener = listener;
        // onAttached runs from inside the constructor, before sessionRecorder is assigned.
        if (this.listener != null) {
            this.listener.onAttached();
        }

        // Recording only starts in setFyuse or onResume, once a fyuse id is known.
        this.sessionRecorder = new SessionRecorder();

    }

    /**
     * A new session is requested when there is none, the current one has started, no fyuse is set,
     * or its id differs from the fyuse's. Failures are logged, not rethrown.
     */
    private void refreshSession() {
        try {
            if (fyuseSession == null || fyuseSession.isStarted()
                    || fyuse == null || !fyuseSession.getFyuseId().equals(fyuse.getFyuseId())) {
                loadSession();
            }

        } catch (Exception e) {
            DLog.error(TAG, e.getMessage());
        }

    }

    /**
     * Zero deltas are not recorded. Calling hasSession may itself start an asynchronous session
     * load.
     */
    private void applyPan(float dx, float dy) {
        try {
            if (hasSession() && (dx != 0 || dy != 0)) {
                fyuseSession.onScroll(dx, dy);
            }
        } catch (NullPointerException e) {
            DLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Forwards the rotation gesture to the session's onScale; nothing is recorded while no
     * unstarted session exists.
     */
    private void applyRotationDelta(float dx, float dy, float rotationX) {

        try {
            if (hasSession()) {
                fyuseSession.onScale(dx, dy, rotationX);
            }
        } catch (NullPointerException e) {
            DLog.error(TAG, e.getMessage());
        }
    }

    /**
     * The frame index is recorded as a float; nothing happens while no unstarted session exists.
     */
    private void applyFrame(int index) {
        if (hasSession()) {
            fyuseSession.updateCurrentFrame((float) index);
        }
    }

    /**
     * Initializes the gesture detectors.
     * @param context the context to use for this application
     */
    private void initGestures(Context context) {
        // The detector picks up the current panZoomEnabled value, true unless changed before
        // construction.
        this.edgeSwipeDetector = new TouchGestureDetector(context);

        this.edgeSwipeDetector.setPanZoomEnabled(this.panZoomEnabled);
        // create a listener that interpets the gesture callbacks
        this.gestureListener = new TouchGestureDetector.Listener() {

            @Override
            public void onPan(float dx, float dy) {
                // apply the gesture to the renderer and set it to render
                if (renderer != null) {
                    renderer.setPan(dx, dy);
                    renderer.requestRender();
                    applyPan(dx, dy);
                }
            }

            @Override
            public void onRotate(float dx, float dy, float angle) {
                if (renderer != null) {
                    renderer.setRotation(dx, dy, angle);
                    renderer.requestRender();
                    applyRotationDelta(dx, dy, angle);
                }
            }

            // The touch listener sees every gesture first; returning true skips both the motion
            // toggling and the scroll handling below.
            @Override
            public void onGesture(float dx, float dy, MotionEvent current,
                                  MotionEvent initialEvent,
                                  GestureState state) {
                // if the listener is set to intercept the touch event, we do not want to
                // do anything else with this
                if (touchListener != null
                        && touchListener.onGestureIntercepted(dx, dy, current, initialEvent, state)) {
                    return;
                }
                // if the frame navigation is enabled, we try to interpret gestures as swipes
                if (frameNavigationEnabled && motionEnabled) {
                    // MotionManager is switched on at gesture start and off at gesture end;
                    // intermediate states leave it unchanged.
                    if (state == GestureState.HAS_STARTED) {
                        MotionManager.setEnabled(true);
                    } else if (state == GestureState.HAS_ENDED) {
                        MotionManager.setEnabled(false);
                    }
                    // This recording depends on frameNavigationEnabled and motionEnabled, not on
                    // swipeEnabled.
                    applyPan(dx, dy);
                }
                synchronized (FyuseDisplayControl.this) {
                    // input processor handles the pan events
                    if (display != null && swipeEnabled && frameNavigationEnabled) {
                        // Scrolling drives frames only when both swipe and frame navigation are
                        // enabled.
                        display.onScrollUpdate(dx, dy, state);
                    }
                }
            }

            @Override
            public void onTouchMove(float dx, float dy, MotionEvent motionEvent) {
                if (touchListener != null) {
                    touchListener.onMove(dx, dy, motionEvent);
                }
            }

            /**
             * Called when the touch was released
             * @param dx the delta in x direction
             * @param dy the delta in y direction
             * @param event the release motion event
             */
            @Override
            public void onTouchRelease(float dx, float dy, MotionEvent event) {
            }

        };
    }

    /**
     * This method sets the perspective along the current profile
     *
     * @param value the value of perspective, -1 for the default perspective of the fyuse
     */
    private void applyPerspective(float value) {
        // Only -1 is replaced by the fyuse's default perspective; other negative values go to
        // seekTween unchanged. The tween is enqueued, so the frame changes later through
        // onTweenEvent, not during this call.
        synchronized (this) {
            // maps out a perspective if we're active
            if (display != null && fyuse != null) {
                if (value == -1) {
                    value = fyuse.getDefaultPerspective();
                }
                InputProcessor.TweenEvent event = display.seekTween(value);
                if (event != null) {
                    display.postTweenEvent(event);
                }
            }
        }
    }

    private void loadSession() {


        try {
            // The loading flag keeps a second load from being queued while one is pending; it is
            // cleared by the background task.
            if (fyuse != null && !loading) {

                loading = true;

                final String fyuseId = fyuse.getFyuseId();

                final AppExecutors executors = null;
                executors.getDiskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Inside the Runnable, this refers to the Runnable, so the key is the
                        // fyuse id plus the Runnable's hash in hex, e.g. id "abc" with hash 0x1f
                        // gives "abc@1f".
                        fyuseSession = GestureAnalytics.getSession(fyuseId + "@" + Integer.toHexString(this.hashCode()));
                        loading = false;
                    }
                });
            }
        } catch (NullPointerException e) {
            DLog.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * A started session counts as absent and triggers a reload. Because loading is asynchronous,
     * this can return false right after a load was requested.
     */
    private boolean hasSession() {
        if (fyuseSession == null || fyuseSession.isStarted()) {
            loadSession();
        }

        return fyuseSession != null && !fyuseSession.isStarted();
    }

    /**
     * Runs after every motion frame in onPositionEvent, reporting onTapAtDefaultIndex to the
     * session.
     */
    private void finishSession() {
        try {
            if (hasSession()) {
                fyuseSession.onTapAtDefaultIndex();
            }
        } catch (NullPointerException e) {
            DLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Initializes the motion sensors. This includes the setup of a custom sensor listener
     */
    private void initMotion() {
        this.motionListener = new MotionListener() {
            @Override
            public void onMotionPacket(MotionData motion) {
                // Motion packets are dropped while frame navigation is disabled, even if motion is
                // enabled.
                synchronized (FyuseDisplayControl.this) {
                    // forward the motion to the input processor if frame navigation is enabled
                    if (display != null) {
                        if (frameNavigationEnabled) {
                            display.onMotion(motion);
                        }
                    }
                }
            }
        };
    }

    /**
     * Sets an absolute perspective value on this control
     * @param value value of perspective
     */
    public void setPerspective(float value) {
        // applyPerspective takes the same lock again; Java monitors are reentrant, so this does
        // not block. rebuildTweener receives the raw value, including -1.
        synchronized (this) {
            if (display != null && fyuse != null) {
                applyPerspective(value);
                display.rebuildTweener(value);
            }
        }

    }

    /**
     * Not synchronized; does nothing until a fyuse is set.
     */
    public void resize(int width, int height) {
        if (fyuse != null) {
            fyuse.setSize(width, height);

            if (display != null) {
                display.updateTweener(width, height, 0);
            }
        }
    }

    /**
     * Attaches a view to this thing (use this if the view IS the renderer)
     *
     * @param view the view to attach to
     */
    public void attachView(@Nullable View view) {
        // we attach the view anyway
        edgeSwipeDetector.attach(view, this.gestureListener);
    }

    /**
     * Sets a gesture listener to get pass through touch events
     *
     * @param listener the listener to set
     */
    public void setGestureListener(GestureListener listener) {
        this.touchListener = listener;
    }

    /**
     * Sets a new object to be displayed
     */
    public synchronized void setFyuse(FrameSet obj, float perspective) {
        // Check if the same fyuse is set by comparing its Id
        // if yes -> absolute perspective has to be set (from FyuseView) to avoid reset to default perspective
        boolean sameFyuse = obj != null && this.fyuse != null && obj.getId() == this.fyuse.getId();

        // The old fyuse is replaced before getCurrentPerspective is read; that reads the
        // perspective field, so the value still belongs to the previous frame of the same fyuse.
        this.fyuse = obj;
        float currentPerspective = perspective;
        // For the same fyuse the passed perspective is ignored for positioning and the last shown
        // one is kept, which may be -1 if nothing was shown yet.
        if (sameFyuse) {
            // keep the current perspective for the same fyuse
            currentPerspective = getCurrentPerspective();
        }
        // Recording restarts only for a different fyuse, not when the same one is set again.
        if (this.fyuse != null && !sameFyuse) {
            this.sessionRecorder.start(obj.getFyuseId());
        }
        // no default perspective, we default to that of the fyuse
        this.defaultPerspective = perspective == -1 && this.fyuse != null ? this.fyuse.getDefaultPerspective() : perspective;

        // Rotation depends on the new fyuse's orientation data, so it is recomputed before the
        // display receives the fyuse.
        if (obj != null) {
            // update rotation of the fyuse according to phone orientation
            updateRotation();
        }
        // an object to be used, set the fyuse
        this.display.setFyuse(obj, currentPerspective);
        // The renderer first shows the initial frame; the perspective tween enqueued by
        // applyPerspective replaces it once processed.
        if (this.fyuse != null) {
            // a non-empty fyuse, update the renderer dimensions
            this.renderer.setSize(this.fyuse.getWidth(), this.fyuse.getHeight());
            this.renderer.setFrame(this.fyuse.getInitialFrame());
            this.applyPerspective(currentPerspective);
            // onFyuseChanged fires only when the fyuse reports itself as new, not on every
            // setFyuse call.
            if (listener != null && obj.isNewFyuse()) {
                listener.onFyuseChanged();
            }
        }
        // Runs last so the session check compares against the fyuse just set.
        refreshSession();
    }

    /**
     * Called when the input processor emits a position event
     *
     * @param event the event from a triggered position handler
     */
    @Override
    public synchronized void onPositionEvent(InputProcessor.PositionEvent event) {
        // A null frame set leaves perspective, recording and the renderer untouched.
        FyuseFrameSet set = display.processPositionEvent(event);
        if (set != null) {
            this.perspective = event.progress;
            if ((this.perspective > 1.01f) || (this.perspective < -1.01f)) {
                DLog.warn(TAG, "Illegal perspective " + this.perspective + " set by motion in DC" + this.hashCode());
            }
            if (fyuse != null) {
                sessionRecorder.record((int) set.getTweeningInfo().getScale(), fyuse.getFrameCount());
            } else {
                // Without a fyuse the frame is recorded with a frame count of 1.
                sessionRecorder.record((int) set.getTweeningInfo().getScale(), 1);
            }
            applyFrame((int) set.getTweeningInfo().getScale());
            renderer.setFrameSet(set);
            renderer.requestRender();
            // Unlike onTweenEvent, every motion-driven frame also closes out the session step.
            finishSession();
        }
    }

    /**
     * Called when a tween event is emitted from the input processor
     *
     * @param event the event from the tweener
     */
    @Override
    public synchronized void onTweenEvent(InputProcessor.TweenEvent event) {
        // Tween frames are not recorded when no fyuse is set, and finishSession is not called.
        FyuseFrameSet set = display.processTweenEvent(event);
        if (set != null) {
            this.perspective = event.progress;
            if ((this.perspective > 1.01f) || (this.perspective < -1.01f)) {
                DLog.warn(TAG, "Illegal perspective " + this.perspective + " set by swipe in DC" + this.hashCode());
            }
            if (fyuse != null) {
                sessionRecorder.record((int) set.getTweeningInfo().getScale(), fyuse.getFrameCount());
            }
            //send the tween event to update the renderer
            renderer.setFrameSet(set);
            applyFrame((int) set.getTweeningInfo().getScale());
            renderer.requestRender();
        }
    }

    /**
     * Sets the tweening mode used by this control
     */
    public void setTweeningMode(@NonNull TweeningMode mode) {
        // same mode, skip
        if (this.tweening.getClass() == mode.getClass()) {
            // Modes are compared by class only, so another instance of the same mode class is
            // ignored even if configured differently.
            return;
        }
        // set the mode on the renderer
        if (this.renderer != null) {
            // Rendering is off while animator, interpolator and delegate are swapped, so no frame
            // mixes old and new policies.
            this.renderer.setRenderEnabled(false);
            synchronized (FyuseDisplayControl.this) {
                if (this.display == null) {

                    this.display = new InputProcessor(this.renderer,
                            mode.createAnimator(),
                            mode.createInterpolator());
                } else {
                    // just swap the policies
                    this.display.setPolicies(mode.createAnimator(), mode.createInterpolator());
                }
            }

            // The delegate is swapped outside the lock, while rendering is still disabled.
            this.renderer.setDelegate(mode.createRenderDelegate());
            this.tweening = mode;
            this.renderer.setRenderEnabled(true);
            // re-apply the current perspective
            this.applyPerspective(getCurrentPerspective());
        } else {
            // With no renderer, the current tweening mode is left unchanged.
            throw new IllegalStateException("Cannot set tweening mode without rendering frontend");
        }

    }

    /**
     * Adds an overlay to this profile. This will cause the next render cycle to have the overlay contributing something to the scene
     *
     * @param overlay the overlay to add
     */
    @KeepLib
    public void addOverlay(Overlay overlay) {
        if (renderer != null) {
            // make sure the overlay manager is activated if its the first overlay
            if (!renderer.isReady()) {
                // A renderer is ready once it has an overlay manager; the first overlay gives it
                // one.
                renderer.setOverlayManager(new OverlayManager());
            }
            renderer.addOverlay(overlay);
        }
    }

    /**
     * Normalizes a perspective value through the input processor
     *
     * @param progress the perspective
     */
    public float mapPerspective(float progress) {
        synchronized (this) {
            if (display != null) {
                return display.normalizeProgress(progress);
            }
            // Without a display every perspective maps to 0.
            return 0f;
        }
    }

    /**
     * Releases the input processor, drops the fyuse and resets the renderer
     */
    public synchronized void reset() {
        // The display is released but stays non-null, so later calls still reach it. Perspective
        // is not reset here; onStop does that.
        if (display != null) {
            display.release();
        }
        this.fyuse = null;
        renderer.setFrameSet(null);
        renderer.reset();
    }

    /**
     * Sets the orientation in which the display should be drawn
     *
     * @param orientation the orientation of the display
     */
    public void setOrientation(int orientation) {
        // The field is written outside the lock; the display and rotation are updated under it.
        this.orientation = orientation;
        synchronized (this) {
            if (display != null) {
                display.setOrientation(this.orientation);
            }
            updateRotation();
        }
    }

    /**
     * Grabs the actual object that's been set
     *
     * @return the fyuse to be used by this view
     */
    @Nullable
    public FrameSet getFyuse() {
        return this.fyuse;
    }

    /**
     * Clears the cache of overlays
     */
    @KeepLib
    public void clearOverlays() {
        if (renderer != null && renderer.isReady()) {
            renderer.clearCache();
        }
    }

    public float getIntrinsicZoom() {
        return intrinsicZoom;
    }

    /**
     * Created lazily and without locking; concurrent first calls could each create a helper.
     */
    public GestureHelper getGestureHelper() {
        if (gestureHelper == null) {
            gestureHelper = new GestureHelper(this);
        }
        return gestureHelper;
    }

    /**
     * Enables or disables swipe between slides
     * By default it's enabled
     */
    @KeepLib
    public void enableEdgeSwipe(boolean enable) {
        this.edgeSwipeEnabled = enable;
        if (edgeSwipeDetector != null) {
            edgeSwipeDetector.setEdgeSwipeEnabled(enable);
        }
    }

    /**
     * Enables or disables navigation between frames
     * By default it's enabled
     */
    @KeepLib
    public void enableFrameNavigation(boolean enable) {
        this.frameNavigationEnabled = enable;

    }

    /**
     * Sets the motion sensor state on this profile.
     *
     * @param enable the enable state, true if the sensor should be enabled
     */
    @KeepLib
    public void enableMotion(boolean enable) {
        // Repeated calls with the same value do nothing. Since motionEnabled starts true,
        // enable(true) does not register the listener until motion has been turned off once.
        if (motionEnabled == enable) {
            return;
        }
        motionEnabled = enable;
        if (enable) {
            MotionManager.addListener(this.motionListener);
        } else {
            MotionManager.removeListener(this.motionListener);
        }
    }

    /**
     * Enables the surface view to use gestures for a pinch to zoom and pan the fyuse.
     *
     * @param enable bool value that is true if we want to enable pan gestures in the surface view
     */
    @KeepLib
    public void enablePanZoom(boolean enable) {
        this.panZoomEnabled = enable;
        if (edgeSwipeDetector != null) {
            edgeSwipeDetector.setPanZoomEnabled(enable);
        }
    }

    /**
     * Enables or disables the ability to navigate between swipes
     */
    @KeepLib
    public void enableSwipe(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    /**
     * Grabs the renderer that this display control uses
     *
     * @return the renderer used by this control
     */
    public RENDERCLASS getRenderer() {
        return renderer;
    }

    /**
     * Grabs the auto fitting configuration
     * @return the currently applied autofitting mode on the rendering mechanism
     */
    @KeepLib
    public AutoFitMode getAutoFitting() {
        return renderer.getAutoFitMode();
    }

    /**
     * Grabs the current perspective. This returns -1 if the perspective is not known yet.
     *
     * @return the perspective value of this control
     */
    @KeepLib
    public float getCurrentPerspective() {
        return perspective;
    }

    /**
     * Grabs the flag for motion state
     */
    public boolean isMotionEnabled() {
        return motionEnabled;
    }

    /**
     * Checks if rotate with gravity
     */
    public boolean isRotateWithGravity() {
        return rotateWithGravity;
    }

    /**
     * Queries whether or not the display control is running
     *
     * @return true if the control is running
     */
    @KeepLib
    @UiThread
    public synchronized boolean isRunning() {
        return state == PlaybackState.RUNNING;
    }

    /**
     * Grabs the flag for swipe state
     */
    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * Enables the motion sensor module
     */
    protected void enableMotionSensor() {
        if (this.motionListener != null) {
            MotionManager.addListener(this.motionListener);
        }
    }

    /**
     * Updates rotation of the fyuse according to phone orientation
     */
    protected void updateRotation() {
        if (fyuse == null) {
            return;
        }
        // Base angles in degrees for a portrait and a landscape fyuse when the display does not
        // follow gravity.
        final float angleNoRoationPotrait = 0;
        final float angleNoRoationLandscape = 90;
        if (rotateWithGravity) {
            //update only the graphics angle in case rotate accordingly
            rotationAngle = fyuse.getRotationAngle(orientation);
            if (renderer != null) {
                // apply the rotation angle to the renderer
                getRenderer().setZoomAnimated(rotationAngle, fyuse.isLandscape());
            }
            if (display == null) {
                return;
            }
            display.setGravityAngle(rotationAngle);
        } else {
            //create fyuse with landscape orientation and rotate if applicable
            float neededAngle = 0;
            // A landscape fyuse gets 270 in orientations 0 and 2 and stays at 0 in 1 and 3.
            if (fyuse.isLandscape()) {
                if (orientation == 0 || orientation == 2) {
                    neededAngle = 270;
                }
            } else {
                // A portrait fyuse gets 90 or 270 in orientations 0 and 2, and 0 or 180 in 1 and
                // 3, the first value when reversed for 0 and 2, the second when reversed for 1 and
                // 3. Any other orientation leaves 0.
                switch (orientation) {
                    case 0:
                    case 2:
                        if (fyuse.isReversed()) {
                            neededAngle = angleNoRoationLandscape;
                        } else {
                            neededAngle = angleNoRoationLandscape + 180;
                        }
                        break;
                    case 1:
                    case 3:
                        if (fyuse.isReversed()) {
                            neededAngle = angleNoRoationPotrait + 180;
                        } else {
                            neededAngle = angleNoRoationPotrait;
                        }
                        break;
                }
            }
            // apply the rotation angle
            rotationAngle = neededAngle;
            if (renderer != null) {
                // apply the rotation angle to the renderer
                renderer.setZoomAnimated(neededAngle, fyuse.isLandscape());
            }
            if (display == null) {
                return;
            }
            display.setGravityAngle(rotationAngle);

        }


    }

    /**
     * Pauses the processing
     */
    @CallSuper
    @UiThread
    @KeepLib
    public void onPause() {
        // After this, isRunning is false, so the next onResume restarts the compressor, renderer,
        // recorder and, while motion is enabled, the motion listener.
        sessionRecorder.stop();
        synchronized (this) {
            edgeSwipeDetector.pause();
            MotionManager.removeListener(this.motionListener);
            display.stopCompressor();
            this.state = PlaybackState.PAUSED;
        }
        // The renderer is recycled outside the lock.
        this.renderer.recycle();

    }

    /**
     * Resumes the processing
     */
    @CallSuper
    @UiThread
    @KeepLib
    public synchronized void onResume() {
        // Runs from CREATED, PAUSED or STOPPED; a second onResume while running does nothing.
        if (!isRunning()) {
            if (display != null) {
                display.resetMotion();
                display.startCompressor();
            }
            if (renderer != null) {
                renderer.onResume();
            }
            if (motionEnabled) {
                enableMotionSensor();
            }
            if (fyuse != null) {
                sessionRecorder.start(fyuse.getFyuseId());
            }
            // map out the current perspective, or the default one if it is not known
            this.applyPerspective(this.perspective == -1 ? this.defaultPerspective : this.perspective);

            // Set last so isRunning only reports true once everything above has been restarted.
            this.state = PlaybackState.RUNNING;
        }
    }

    /**
     * Stops the display control and kills gl stuff
     */
    @UiThread
    @KeepLib
    public synchronized void onStop() {
        // reset drops the fyuse first, so a later onResume neither restarts the recorder nor
        // applies a perspective until setFyuse is called again.
        reset();
        sessionRecorder.stop();
        edgeSwipeDetector.pause();
        MotionManager.removeListener(this.motionListener);
        display.stopCompressor();
        renderer.recycle();
        // -1 marks the perspective as unknown, so the next surface change or resume falls back to
        // the default perspective.
        this.perspective = -1f;
        state = PlaybackState.STOPPED;
    }

    /**
     * Sets a user defined flag to the touch dispatcher, that determines whether or not the parent views should see
     * the gestures. Default is false.
     *
     * @param value the flag passed to the gesture detector
     */
    @KeepLib
    public void preventParentTouch(boolean value) {
        preventParentTouch = value;
        if (edgeSwipeDetector != null) {
            edgeSwipeDetector.setPreventParentTouch(value);
        }
    }

    /**
     * Removes an overlay from the scene
     */
    @KeepLib
    public void removeOverlay(Overlay overlay) {
        if (renderer != null && renderer.isReady()) {
            renderer.removeOverlay(overlay);
        }
    }

    /**
     * Sets the fyuse autoFitting
     * @param mode the autofitting mode to use
     */
    @KeepLib
    public void setAutoFitting(AutoFitMode mode) {
        if (this.renderer != null) {
            this.renderer.setAutoFitMode(mode);
        }
    }

    @KeepLib
    public boolean setFrameIntervalLimit(int newLimit) {
        // Without a renderer this always returns false.
        if (this.renderer != null) {
            return renderer.isFrameVisible(newLimit);
        }
        return false;
    }

    /**
     * Sets the intrinsic zoom of this thing
     */
    @KeepLib
    public void setIntrinsicZoom(float zoom) {
        this.intrinsicZoom = zoom;
        renderer.setZoom(intrinsicZoom);
    }

    /**
     * Sets a motion sensitivty which will get the input motion information to ramp up
     */
    @KeepLib
    public synchronized void setMotionSensitivity(float sensitivity) {
        if (this.display != null) {
            this.display.setSensitivity(sensitivity);
        }
    }

    /**
     * Changes the color we use to clear up the screen between frames.
     *
     * @param color an int representing the color (0xFF(ALPHA)00(RED)00(GREEN)00(BLUE))
     */
    @KeepLib
    public void setRenderBackground(int color) {
        if (renderer != null) {
            renderer.setFrame(color);
        }
    }

    /**
     * Sets whether the fyuse rotates with gravity
     *
     * @param rotateWithGravity flag
     */
    @KeepLib
    public void setRotateWithGravity(boolean rotateWithGravity) {
        this.rotateWithGravity = rotateWithGravity;
        synchronized (this) {
            if (this.display != null) {
                // The flip flag on the display follows rotateWithGravity directly.
                display.setFlipped(rotateWithGravity);
            }
            updateRotation();
        }
    }

    /**
     * Changes the swipe scale of the thing
     * @param scale a float value to use to set the swipe scaling
     */
    @KeepLib
    public synchronized void setSwipeScaling(float scale) {
        if (this.display != null) {
            this.display.setScale(scale);
        }
    }

    // internal state of the control
    protected enum PlaybackState {
        /**
         * Only RUNNING is checked; the other states are only recorded.
         */
        CREATED,
        RUNNING,
        PAUSED,
        STOPPED
    }
}
