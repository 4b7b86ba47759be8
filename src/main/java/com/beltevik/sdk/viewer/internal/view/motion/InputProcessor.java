/*
 * Turns device motion samples and scroll gestures into position and tween events for a frame set,
 * and delivers them to a listener from a background thread. onMotion and onScrollUpdate update one
 * shared MotionState (position, snapped frame index, velocity), then ask the tween or swipe policy
 * for an event. The position comes either from a display map built from the frame set, or from a
 * dot product of gravity-rotated input with the frame set's direction. A MotionCompressor thread
 * numbers the events, keeps only the newest, waits for the renderer to be idle and passes the
 * latest on. processPositionEvent and processTweenEvent then drop any event numbered below
 * sequenceId.
 */
package com.beltevik.sdk.viewer.internal.view.motion;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.scale.FloatProvider;
import com.beltevik.sdk.common.rendering.FyuseRenderer;
import com.beltevik.sdk.viewer.internal.MotionStatistics;
import com.beltevik.sdk.viewer.internal.gesture.GestureState;
import com.beltevik.sdk.viewer.internal.motion.MotionData;
import com.beltevik.sdk.viewer.internal.view.DisplayMapBackend;
import com.beltevik.sdk.viewer.internal.view.BeltevikDisplayMapFactory;

import app.codec.FyuseFrameSet;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class InputProcessor {
  private static final String LOG_TAG = "InputProcessor";
  /**
   * Weight of the previous velocity in updateVelocity. lerp(new, old, 0.15) keeps 85% of the new
   * sample and 15% of the old one.
   */
  protected static final float SMOOTHING_FACTOR = 0.15f;
  /**
   * Weight of the previous gravity in onMotion. lerp(v, g, 0.75) = v + 0.75(g - v), so a new 0.04
   * after a gravity of 0 becomes 0.01.
   */
  protected static final float GRAVITY_SMOOTHING = 0.75f;
  /**
   * In the sensor fallback path of onMotion, axis values whose magnitude is at or below this are
   * treated as zero.
   */
  private static final float DEFAULT_SENSITIVITY = 0.035f;
  @Nullable private FrameSet fyuse;
  /**
   * In seconds, where 0 disables the check. isReady compares it, times 1000, with the milliseconds
   * elapsed since lastInputTime.
   */
  private float idleTimeout = 0f;
  /**
   * Wall-clock milliseconds of the last handled scroll or emitted position event. 0 means there
   * has been no input yet, which always passes isReady.
   */
  private long lastInputTime = 0;
  private boolean flipped = false;
  private int orientation = 0;
  /**
   * Rotation applied to scroll deltas and to fallback sensor values. It stays the identity until
   * setGravityAngle is called.
   */
  private Matrix gravityMatrix = new Matrix();
  private MotionState motionState = new MotionState();
  /**
   * Width and height from setViewSize. Only the width is used, by computeRotationScale.
   */
  private int[] viewSize = new int[] {0, 0};
  private boolean running = false;
  private InputListener listener = null;
  @Nullable private DisplayMapBackend tweener = null;
  /**
   * The loop-closed flag last given to the tweener, so syncLoopState calls setLoopClosed only when
   * the frame set's flag changes.
   */
  private boolean loopClosed = false;
  private float scale = 1.0f;
  private float sensitivity = DEFAULT_SENSITIVITY;
  /**
   * Threshold for processPositionEvent and processTweenEvent: events stamped below it are
   * rejected. setPolicies and MotionCompressor.cancel raise it, and it seeds the counter of a
   * newly created compressor.
   */
  private long sequenceId = 0;
  /**
   * Guards fyuse, tweener and the two policies between the input methods and the listener's calls
   * to process*Event. The monitor on this object serializes the input methods themselves.
   */
  private final Object lock = new Object();
  protected FyuseRenderer renderer;
  private SwipePolicy swipePolicy;
  private TweenPolicy tweenPolicy;
  @Nullable private MotionCompressor compressor = null;
  /**
   * Receives each event from the compressor thread and routes it by type. Anything that is not a
   * PositionEvent is cast to TweenEvent, and with no listener the event is dropped.
   */
  private EventSink dispatcher = new EventSink() {
    @Override public void accept(Object c) throws InterruptedException {
      if (listener == null) return;
      if (c instanceof PositionEvent) {
        listener.onPositionEvent((PositionEvent) c);
      } else {
        listener.onTweenEvent((TweenEvent) c);
      }
    }
  };
  private EventSink callback = dispatcher;

  /**
   * The compressor is created here with sequence 0 but is not started. Events are delivered only
   * after startCompressor, and offers fail silently until setFyuse makes isReady pass.
   */
  public InputProcessor(@NonNull FyuseRenderer r,
                        @Nullable SwipePolicy sp,
                        @Nullable TweenPolicy tp) {
    renderer = r;
    callback = dispatcher;
    compressor = new MotionCompressor(callback, sequenceId);
    if (sp == null) {
      swipePolicy = new NoTweenSwipePolicy();
    } else {
      swipePolicy = sp;
    }
    if (tp == null) {
      tweenPolicy = new DefaultTweenPolicy();
    } else {
      tweenPolicy = tp;
    }
  }


  /**
   * Returns v1 at value 0 and v2 at value 1, for example lerp(2, 10, 0.25) = 4.
   */
  private static float lerp(float v1, float v2, float value) {
    return v1 + value * (v2 - v1);
  }

  /**
   * Does nothing without both a frame set and a tweener. Otherwise the flag is pushed only when it
   * differs from the last one pushed.
   */
  private void syncLoopState() {
    if (fyuse != null) {
      boolean closed = fyuse.isLoopClosed();
      if (tweener != null && closed != loopClosed) {
        tweener.setLoopClosed(closed);
        loopClosed = closed;
      }
    }
  }

  /**
   * Needs a frame set and a compressor. Then input passes if the timeout is 0, if no input has
   * been recorded, or if enough time has passed. With idleTimeout 0.5 and the last input 300 ms
   * ago, it returns false.
   */
  private boolean isReady() {
    if (fyuse == null || compressor == null) return false;
    return idleTimeout == 0 || lastInputTime == 0 || System.currentTimeMillis() - lastInputTime >= idleTimeout * 1000f;
  }

  /**
   * Compute the ratio of the current distance to the total distance
   *
   * @param distance the distance to compute the ratio for
   * @return the ratio of <code>distance</code> to the total distance
   */
  protected float perspectiveScale(float distance) {
    if (fyuse == null) {
      DLog.error(LOG_TAG, "Cannot compute perspective without fyuse data present");
      return 0;
    }
    // Example: start frame 0, end frame 40 and distance 10 give 0.25.
    return distance / (fyuse.getEndFrame() - fyuse.getStartFrame());
  }

  /**
   * Builds the frame set for a position event.
   *
   * @param motion the event to build the frame set for
   * @return the frame set, or null if no fyuse is set or the event is outdated
   */
  @Nullable
  public FyuseFrameSet processPositionEvent(PositionEvent motion) {
    synchronized (lock) {
      // The frame set is read under the lock, so it cannot change between the staleness check and
      // createFrame.
      FrameSet fyuse = this.fyuse;
      if (fyuse == null || motion.timestamp < sequenceId)
        return null;
      // The tween policy builds the frame; with DefaultTweenPolicy this is the image at the
      // event's whole frame index.
      return tweenPolicy.createFrame(motion, fyuse);
    }
  }
  @Nullable
  public FyuseFrameSet processTweenEvent(TweenEvent motion) {
    synchronized (lock) {
      FrameSet fyuse = this.fyuse;
      if (fyuse == null || motion.timestamp < sequenceId)
        return null;
      // Tween events from scrolls, seekTween and postTweenEvent are turned into frames by the
      // swipe policy.
      return swipePolicy.createFrame(motion, fyuse);
    }
  }

  /**
   * Sets the size of the view so that the swipe scaling can be adjusted to the proper ratio.
   *
   * @param width  the width of the view
   * @param height the height of the view
   */
  public InputProcessor setViewSize(int width, int height) {
    viewSize[0] = width;
    viewSize[1] = height;
    return this;
  }

  /**
   * Sets the fyuse to process inputs for.
   *
   * @param fyuse the fyuse to animate
   */
  public synchronized InputProcessor setFyuse(FrameSet fyuse, float smoothness) {
    // reset clears velocity, gravity, the previous values and tweenTarget, but keeps position and
    // frameIndex. setFrameIndex is what moves the state to a chosen frame.
    motionState.reset();
    synchronized (lock) {
      this.fyuse = fyuse;
      // A tweener is built only when metadata exists, and loopClosed is seeded from that metadata
      // so syncLoopState compares against it. Without metadata the scalar direction paths in
      // onScrollUpdate and onMotion are used.
      if (fyuse == null || fyuse.getMetadata() == null) {
        tweener = null;
      } else {
        tweener = BeltevikDisplayMapFactory.createDisplayMap(this.fyuse.getDisplayMapData(), smoothness);
        loopClosed = this.fyuse.getMetadata().isLoopClosed();
      }
    }
    return this;
  }

  public InputProcessor setListener(InputListener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * Dropping the frame set makes isReady fail, so further input is ignored. takeSequence empties
   * any queued events, and enable lets later offers through again.
   */
  public synchronized void release() {
    fyuse = null;
    resetMotion();
    MotionCompressor comp = compressor;
    if (comp != null) {
      synchronized (comp) {
        compressor.takeSequence();
        compressor.enable();
      }
    }
  }

  public synchronized void onScrollUpdate(float xDelta, float yDelta, GestureState state) {
    // A gesture that is ending passes even when the idle timeout blocks input, so dragging and
    // velocity are still cleared at its end.
    if (!(isReady() || state == GestureState.HAS_ENDED)) return;
    // deltas above 250 are discarded
    if (Math.abs(xDelta) > 250f || Math.abs(yDelta) > 250f) {
      xDelta = yDelta = 0;
    }
    FrameSet fyuse = this.fyuse;
    if (fyuse == null) return;

    final float scaleRatio = scale;
    // Deltas are negated, scaled by the render scale, then rotated by the gravity matrix. For
    // example, xDelta 10 at scale 2 becomes -20 before rotation.
    float[] srcDelta = new float[]{xDelta * -scaleRatio, yDelta * -scaleRatio};
    gravityMatrix.mapVectors(srcDelta);
    float actualDelta;

    if (tweener != null) {
      syncLoopState();
      tweener.setSwipeMultiplier(computeRotationScale());
      // projectSwipe returns an absolute position, so the current position is subtracted to get a
      // delta. The swipe multiplier is set first, so the projection uses the current rotation
      // scale.
      actualDelta = (float) tweener.projectSwipe(srcDelta[0], srcDelta[1])
              - motionState.position;
    } else {
      float[] c = new float[]{0, 0};
      this.fyuse.getSwipeDirection(c);
      PointF p1 = new PointF(srcDelta[0], srcDelta[1]);
      // Dot product with the swipe direction, then scaled. Direction (1, 0) and delta (-20, 5)
      // give -20, and with a rotation scale of 0.25 and NoTweenSwipePolicy that is -5 frames.
      float d = ((c[0] * p1.x) + (c[1] * p1.y));
      actualDelta = swipePolicy.adjustDelta(d, motionState, fyuse) * computeRotationScale();
    }
    long currentTime = System.currentTimeMillis();
    // The first scroll of a drag sets dragging, which makes onMotion ignore sensor samples. It
    // also clears initialized, so sensor velocity timing restarts once the drag ends.
    if (!motionState.dragging) {
      motionState.initialized = false;
      motionState.lastTime = currentTime;
      motionState.dragging = true;
      motionState.velocityX = 0;
      motionState.velocityY = 0;
    } else {
      motionState.updateVelocity(actualDelta, currentTime);
    }
    // The position is clamped to the frame set, then snapped. setPosition keeps the old values so
    // the policy can detect a frame change.
    float position = fyuse.clampPosition(motionState.position + actualDelta);
    int frameIndex = snapFrame(position);
    motionState.setPosition(position, frameIndex);
    motionState.tweenTarget = perspectiveScale(motionState.position);
    TweenEvent event = null;

    synchronized (lock) {
      event = swipePolicy.resolveTweenEvent(motionState, fyuse, state);
    }

    MotionCompressor comp = compressor;
    if (event != null && comp != null) {
      comp.offerTween(event);
    }
    // Stopping motion here clears dragging, which lets onMotion handle sensor samples again.
    if (state == GestureState.HAS_ENDED) {
      motionState.stopMotion();
    }
    // This is refreshed even when the policy produced no event, so every scroll restarts the idle
    // timeout.
    lastInputTime = System.currentTimeMillis();
  }

  /**
   * Called when the orientation of the device rendering this fyuse changes. Since this can affect
   * the direction of the gyro, it is necessary to set this in order to get the rotation to go the
   * correct direction.
   *
   * @param newOrientation the new orientation of the rendering surface
   */
  public void setOrientation(int newOrientation) {
    orientation = newOrientation;
  }

  /**
   * Rebuilds the display map with createDisplayMapInRange from the given orientation and snap
   * value. The orientation field is not changed, and nothing happens without metadata.
   */
  public void updateTweener(int orientation, int snapTo, float smoothness) {
    synchronized (lock) {
      if (fyuse != null && fyuse.getMetadata() != null) {
        tweener = BeltevikDisplayMapFactory.createDisplayMapInRange(this.fyuse.getDisplayMapData(), orientation, snapTo, smoothness);
      }
    }
  }

  /**
   * Should be called when motion is detected.
   *
   * @param input the sensor sample to process
   */
  public synchronized void onMotion(MotionData input) {
    if (!isReady()) return;
    // Sensor input is ignored while a scroll drag is in progress.
    if (motionState.dragging) return;
    float actualDelta;
    if (input.newSegment) {
      // Consuming the segment flag zeroes gravity and sets startTime to this sample. In the
      // fallback path this makes dt 0, so the first sample of a segment moves nothing.
      input.newSegment = false;
      motionState.setStartTime(input.timestamp);
    }
    if (fyuse == null) return;
    // Phase 2 samples project three sensor values and phase 3 samples project four through the
    // display map. The mode comes from the surface orientation, the camera orientation and the
    // flip flag.
    if (tweener != null && input.phase == 2) {
      syncLoopState();
      int dm = DisplayMapBackend.Mode.fromOrientation(orientation, fyuse.getCameraOrientation(),
              flipped);
      actualDelta = (float) tweener.projectVector(input.sensorValues[0], input.sensorValues[1],
              input.sensorValues[2], dm)
              - motionState.position;
    } else if (tweener != null && input.phase == 3) {
      syncLoopState();
      int dm = DisplayMapBackend.Mode.fromOrientation(orientation, fyuse.getCameraOrientation(),
              flipped);
      actualDelta = (float) tweener.projectQuaternion(input.sensorValues[0], input.sensorValues[1],
              input.sensorValues[2], input.sensorValues[3], dm)
              - motionState.position;
    } else {
      long prevTime = motionState.startTime;
      motionState.startTime = input.timestamp;
      // Timestamps are scaled by 1e-9 to seconds. dt is capped at five times max(0.01, deltaTime),
      // so a 0.2 s gap with a deltaTime of 0.016 is cut to 0.08.
      float dt = (float) ((input.timestamp - prevTime) * 1.0e-9);
      dt = Math.min(
          dt,
          5
              * Math.max(
              0.01f, (float) input.deltaTime));

      float valueX =
          Math.abs(input.sensorValues[0]) > sensitivity
              ? dt * input.sensorValues[0]
              : 0;
      float valueY =
          Math.abs(input.sensorValues[1]) > sensitivity
              ? dt * input.sensorValues[1]
              : 0;
      // If both axes are under the threshold, the method returns without changing gravity,
      // position or lastInputTime.
      if (valueX == 0 && valueY == 0) return;
      valueX = lerp(valueX, motionState.gravityX, GRAVITY_SMOOTHING);
      valueY = lerp(valueY, motionState.gravityY, GRAVITY_SMOOTHING);
      motionState.setGravity(valueX, valueY);

      if (gravityMatrix != null) {
        // The pair is rotated in (y, x) order and written back in the same swapped order.
        float[] srcValues = new float[] {valueY, valueX};
        gravityMatrix.mapVectors(srcValues);
        valueY = srcValues[0];
        valueX = srcValues[1];
      } else {
        DLog.error(LOG_TAG, "No gravity orientation matrix set");
      }
      // At 90 or 270 degrees of surface rotation the axes are swapped, with x taking the negated
      // y.
      if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
        float tmp = valueX;
        valueX = -valueY;
        valueY = tmp;
      }
      float[] c = new float[]{0, 0};
      fyuse.getMotionDirection(c);
      // Dot product with the motion direction. The tween policy can adjust it, and it is then
      // multiplied by computeMaxAngle (between 57.3 and 171.9) to become a frame delta.
      float d = ((c[0] * valueY) + (c[1] * valueX));
      synchronized (lock) {
        actualDelta = tweenPolicy.adjustDelta(d, motionState, fyuse) * computeMaxAngle();
      }
    }
    long currentTime = System.currentTimeMillis();
    // On the first sample after initialized is cleared, velocity timing restarts from now instead
    // of using a stale lastTime.
    if (!motionState.initialized) {

      motionState.lastTime = currentTime;
      motionState.initialized = true;
      motionState.velocityX = 0;
      motionState.velocityY = 0;
    } else {
      motionState.updateVelocity(actualDelta, currentTime);
    }
    float position = fyuse.clampPosition(motionState.position + actualDelta);
    int frameIndex = snapFrame(position);
    motionState.setPosition(position, frameIndex);
    motionState.tweenTarget = perspectiveScale(motionState.position);
    PositionEvent event = null;
    synchronized (lock) {
      event = tweenPolicy.buildPositionEvent(motionState, fyuse);
    }
    // Only an emitted event refreshes lastInputTime and records a statistics sample.
    if (event != null) {
      compressor.offerPosition(event);
      lastInputTime = System.currentTimeMillis();
      MotionStatistics.recordSample();
    }
  }

  @UiThread
  public void setPolicies(SwipePolicy sp, TweenPolicy tp) {
    if (compressor == null) {
      synchronized (lock) {
        tweenPolicy = tp;
        swipePolicy = sp;
      }
    } else {
      synchronized (this) {
        synchronized (compressor) {
          synchronized (lock) {
            sequenceId = compressor.takeSequence();
            sequenceId++;
            tweenPolicy = tp;
            swipePolicy = sp;
          }
          compressor.enable();
        }
      }
    }
  }

  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  /**
   * Example: min frame 0 and max frame 89 give 90 / 1.0471976 ≈ 85.9, which is kept. 30 frames (≈
   * 28.6) is raised to 57.295776, and 200 frames (≈ 191.0) is capped at 171.88733.
   */
  protected float computeMaxAngle() {
    FrameSet fyuse = this.fyuse;
    if (fyuse == null) return 1.0f;
    // frame range divided by pi/3, clamped to the degree values of 1 and 3 radians
    float maxAngle = (fyuse.getMaxFrame() - fyuse.getMinFrame() + 1) / 1.0471976f;
    maxAngle = maxAngle < 57.295776f ? 57.295776f : maxAngle;
    maxAngle = maxAngle > 171.88733f ? 171.88733f : maxAngle;
    return maxAngle;
  }

  /**
   * Return the given position relative to the start and end frames of the fyuse.
   *
   * @param position the position to normalize
   * @return the normalized position, or 0 if no fyuse data is present
   */
  public float normalizeProgress(float position) {
    synchronized (lock) {
      if (fyuse == null || fyuse.getMetadata() == null) return 0f;
      // Example: start 10, end 50 and position 30 give 0.5. Positions outside the range give
      // values below 0 or above 1.
      return (position - (float) fyuse.getStartFrame())
              * 1.0f
              / ((float) fyuse.getEndFrame() - (float) fyuse.getStartFrame());
    }
  }

  /**
   * Sets the current and previous frame index and position to the given frame.
   *
   * @param frameNum the number of the frame to which to jump
   */
  public InputProcessor setFrameIndex(int frameNum) {
    // Setting the previous values equal to the current ones means the policies see no frame
    // change, and emit nothing until the next real move.
    motionState.frameIndex = frameNum;
    motionState.position = frameNum;
    motionState.previousIndex = frameNum;
    motionState.previousPosition = frameNum;
    return this;
  }

  /**
   * The event is stamped by the compressor like any other, and it replaces any pending event.
   */
  public synchronized void postTweenEvent(TweenEvent<? extends FloatProvider> event) {
    MotionCompressor comp = compressor;
    if (comp != null) {
      comp.offerTween(event);
    }
  }

  /**
   * Computes the factor applied to swipe input from the frame range of the fyuse relative to the
   * width of the view.
   *
   * @return the factor that is multiplied to the swipe input
   */
  protected float computeRotationScale() {
    FrameSet fyuse = this.fyuse;
    if (fyuse == null) return 1.0f;
    // Example: 90 frames on a 1000-pixel view gives 90 / 660 ≈ 0.136, which is kept. On a
    // 200-pixel view it gives ≈ 0.68, capped to 0.25. A width of 0 gives positive infinity, which
    // is also capped to 0.25.
    float scale = (float) (fyuse.getMaxFrame() - fyuse.getMinFrame() + 1) / (float) (viewSize[0] * 0.66);
    scale = scale > 0.25 ? 0.25f : scale;
    scale = scale < 0.1 ? 0.1f : scale;
    return scale;
  }

  @Nullable
  public synchronized TweenEvent<? extends FloatProvider> seekTween(float progress) {
    if (fyuse == null || compressor == null) {
      return null;
    }
    TweenEvent<? extends FloatProvider> evt = null;
    synchronized (lock) {
      // The event is stamped here directly with the compressor's next number, not queued, and
      // returned to the caller. Motion is then reset and moved to the event's scale value, with
      // the frame index truncated from it.
      evt = swipePolicy.buildTweenEvent(progress, fyuse);
    }
    evt.timestamp = compressor.nextSequence();
    evt.info.getScale();
    motionState.reset();
    motionState.position = evt.info.getScale();
    motionState.frameIndex = (int) motionState.position;
    return evt;
  }

  /**
   * Set the sensitivity of the gyro.
   *
   * @param sensitivity the value below which gyro events are ignored
   */
  public InputProcessor setSensitivity(float sensitivity) {
    this.sensitivity = sensitivity;
    return this;
  }

  public void setIdleTimeout(float seconds) {
    idleTimeout = seconds;
  }

  /**
   * Resets the current motion.
   */
  public synchronized void resetMotion() {
    motionState.reset();
  }

  /**
   * Sets the rotation of the gravity correction matrix to the given angle plus 90 degrees.
   *
   * @param angle the angle of the gravity correction
   */
  public void setGravityAngle(float angle) {
    // Rotation is in degrees, so an angle of 0 maps the vector (1, 0) to (0, 1).
    gravityMatrix.reset();
    gravityMatrix.setRotate(angle + 90);
  }

  /**
   * Get the frame number for the given position to which the position will "snap". If the current
   * position is already close enough to an integer position, that integer value is returned.
   *
   * @param position the position for which to return the snapped frame number
   * @return the frame number to which the given position will "snap"
   */
  protected int snapFrame(float position) {
    // Hysteresis: the current index is kept while the position is within 0.5 of it. With
    // frameIndex 5, a position of 4.6 stays at 5 and 4.4 becomes 4. A negative index, meaning no
    // frame yet, always floors.
    if (motionState.frameIndex < 0) return (int) Math.floor(position);
    if (Math.abs(position - motionState.frameIndex)
        < 0.5)
      return motionState.frameIndex;
    return (int) Math.floor(position);
  }


  @UiThread
  public synchronized void startCompressor() {
    if (!running) {
      if (compressor != null && compressor.isAlive()) {
        DLog.warn(LOG_TAG, "Motion compressor was still alive, though it should have been taken down.");
      }
      MotionCompressor comp = compressor;
      if (comp == null) {
        comp = new MotionCompressor(callback, sequenceId);
        compressor = comp;
      }
      comp.start();
      running = true;
    }
  }

  public InputProcessor setScale(float renderScale) {
    scale = renderScale;
    return this;
  }

  @UiThread
  public synchronized void stopCompressor() {
    MotionCompressor comp = compressor;
    if (comp != null && running) {
      comp.takeSequence();
      compressor.cancel();
      running = false;
      compressor = null;
    }
  }

  /**
   * Rebuilds the display map for the current frame set without updating loopClosed, and does
   * nothing without metadata.
   */
  public void rebuildTweener(float smoothness) {
    synchronized (lock) {
      if (fyuse != null && fyuse.getMetadata() != null) {
        tweener = BeltevikDisplayMapFactory.createDisplayMap(this.fyuse.getDisplayMapData(), smoothness);
      }
    }
  }

  protected interface EventSink {
    public void accept(Object e) throws InterruptedException;
  }

  /**
   * Single consumer thread with a two-slot queue. The offer methods keep only the newest events,
   * and run delivers the last one available after the renderer is idle.
   */
  protected class MotionCompressor extends Thread {
    /**
     * Each offered event gets the next value from this counter, and takeSequence reads it without
     * advancing it.
     */
    private final AtomicLong sequence;
    private BlockingQueue<Object> queue = new ArrayBlockingQueue<>(2);
    EventSink consumer;
    /**
     * While set, offers are dropped and run skips delivery. takeSequence sets it and enable clears
     * it.
     */
    private boolean cancelled = false;

    /**
     * Creates the compressor.
     *
     * @param consumer The consumer to apply events to when we consume them
     * @param seqID    A seed for the sequence ID
     */
    MotionCompressor(EventSink consumer, long seqID) {
      this.consumer = consumer;
      sequence = new AtomicLong(seqID);
    }

    /**
     * Returns the current count, blocks further offers and empties the queue. Callers follow it
     * with enable to accept events again.
     */
    public synchronized long takeSequence() {
      long seq = sequence.get();
      cancelled = true;
      queue.clear();
      return seq;
    }

    /**
     * Synchronized, so stamping and queue changes from different threads do not interleave. A
     * non-empty queue loses its head before the new event is added, so bursts collapse to the
     * newest events.
     */
    public synchronized void offerPosition(PositionEvent event) {
      try {
        if (cancelled) return;
        event.timestamp = nextSequence();
        if (queue.isEmpty()) {
          queue.put(event);
        } else {
          queue.poll(100, TimeUnit.MICROSECONDS);
          if (!queue.offer(event, 100, TimeUnit.MICROSECONDS)) {
            DLog.warn(LOG_TAG, "Motion queue in illegal state");
          }
        }
      } catch (InterruptedException ie) {
        DLog.error(LOG_TAG, "Interrupted!", ie);
      }
    }

    /**
     * Same rules as offerPosition, and both share one queue. A tween can therefore displace a
     * pending position event, and the reverse.
     */
    public synchronized void offerTween(TweenEvent event) {
      try {
        if (cancelled) return;
        event.timestamp = nextSequence();
        if (queue.isEmpty()) {
          queue.put(event);
        } else {
          queue.poll(100, TimeUnit.MICROSECONDS);
          if (!queue.offer(event, 100, TimeUnit.MICROSECONDS)) {
            DLog.warn(LOG_TAG, "Motion queue in illegal state");
          }
        }
      } catch (InterruptedException ie) {
        DLog.error(LOG_TAG, "Interrupted!", ie);
      }
    }

    public synchronized void enable() {
      cancelled = false;
    }

    /**
     * Returns the next motion sequence ID
     */
    public long nextSequence() {
      return sequence.incrementAndGet();
    }

    /**
     * Runs only if the thread is not yet interrupted. Afterwards, events stamped below the current
     * count are rejected, while the most recently stamped one still has a number equal to
     * sequenceId and passes.
     */
    public void cancel() {
      if (!isInterrupted()) {
        sequenceId = takeSequence();
        interrupt();
        enable();
      }
    }

    @Override public void run() {
      setName("MotionCompressor");
      try {
        while (!isInterrupted()) {
          // take blocks until an event arrives. After the renderer is idle, any events queued
          // meanwhile are drained so only the newest one reaches the listener. An interrupt ends
          // the loop, and the queue is cleared on exit.
          Object event = queue.take();
          if (event != null) {
            renderer.waitForIdle();
            while (!queue.isEmpty()) {
              event = queue.take();
            }
            if (!cancelled)
              consumer.accept(event);
          }
        }
      } catch (InterruptedException ie) {
        DLog.warn(LOG_TAG, "Motion compressor interrupted, exiting and cleaning queue");
      }
      queue.clear();
    }
  }

  /**
   * timestamp holds the compressor's sequence number, not a time. process*Event compares it
   * against sequenceId.
   */
  public static class TweenEvent<TweeningInfoType> {
    public TweeningInfoType info;
    public float progress;
    public long timestamp;

    public TweenEvent(TweeningInfoType i, float p) {
      info = i;
      progress = p;
    }
  }

  public static class PositionEvent<TweeningInfoType> {
    public TweeningInfoType info;
    public float progress;
    public long timestamp;

    public PositionEvent(TweeningInfoType i, float p) {
      info = i;
      progress = p;
    }
  }

  /**
   * Both callbacks run on the compressor thread.
   */
  public interface InputListener {
    public void onPositionEvent(PositionEvent event);

    public void onTweenEvent(TweenEvent event);
  }

  /**
   * -1 marks a state with no frame yet; snapFrame floors directly when frameIndex is negative.
   */
  public static class MotionState {
    public boolean initialized = false;
    public boolean dragging = false;
    public float velocityX = 0;
    public float velocityY = 0;
    public long lastTime = 0;
    public long startTime = 0;
    public float gravityX = 0;
    public float gravityY = 0;
    public float tweenTarget = -1.0f;
    public float previousPosition = -1.0f;
    public int previousIndex = -1;
    public float position = -1.0f;
    public int frameIndex = -1;

    void reset() {
      stopMotion();
      setStartTime(0);
      previousPosition = -1.0f;
      previousIndex = -1;
      tweenTarget = -1.0f;
    }

    void setGravity(float gx, float gy) {
      this.gravityX = gx;
      this.gravityY = gy;
    }

    /**
     * The current values move into previous ones before being overwritten, which is what the
     * policies compare.
     */
    void setPosition(float p, int i) {
      previousPosition = position;
      previousIndex = frameIndex;
      this.position = p;
      this.frameIndex = i;
    }

    /**
     * Example: a delta of 2 over 100 ms gives 20 per second, and with an old velocityX of 10 the
     * result is lerp(20, 10, 0.15) = 18.5. On a sign change the result is clamped at 0: old 10 and
     * new -1 give 0.65, which becomes 0. Non-advancing times only update lastTime.
     */
    void updateVelocity(float delta, long currentTime) {
      if (lastTime < currentTime) {
        float movementVelocity = delta / ((float) (currentTime - lastTime) * 0.001f);
        float movementVelocityX = lerp(movementVelocity, velocityX, SMOOTHING_FACTOR);
        if (movementVelocity * velocityX < 0) {
          if (velocityX > 0)
            movementVelocityX = Math.min(0, movementVelocityX);
          else
            movementVelocityX = Math.max(0, movementVelocityX);
        }
        velocityX = movementVelocityX;
        velocityY = lerp(movementVelocity, velocityY, SMOOTHING_FACTOR);
      }
      lastTime = currentTime;
    }

    void setStartTime(long ts) {
      gravityX = 0;
      gravityY = 0;
      startTime = ts;
    }

    void stopMotion() {
      dragging = false;
      velocityX = 0;
      velocityY = 0;
    }
  }
}
