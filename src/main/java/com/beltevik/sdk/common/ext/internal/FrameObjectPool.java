package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.concurrent.pool.Pools;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.FyuseCameraFrame;
import com.beltevik.sdk.common.internal.coroutines.MathUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is an pooled instance of a FyuseCameraFrame. Use the {@link #acquire()} method to retrieve
 * an instance. This method only creates new instances to replace finalized ones.
 * Use {@link #obtain()} to retrieve an instance and create a new one when needed.
 *
 * Don't forget to use {@link #recycle(FyuseCameraFrame)} to return instances back into this pool.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
public class FrameObjectPool {

    private static final String TAG = "FyIPo";

    private static FrameObjectPool instance;
    private static final int DEFAULT_SIZE = 6;

    private Pools.SynchronizedPool<FyuseCameraFrame> pool;
    private int size = 0;

    // counts frames that were finalized instead of being recycled
    private AtomicInteger missedCount = new AtomicInteger();

    private FrameObjectPool() {
        this(DEFAULT_SIZE);
    }

    private FrameObjectPool(int size) {
        resize(size);
    }

    /**
     * This destroys every idle frame and builds a new pool. Frames still handed out count against
     * the new size: old size 6 with 4 idle frames gives missed 2, so a new size of 3 creates only
     * 1 fresh frame. If missed exceeds the new size, none are created.
     */
    private synchronized void resize(int newSize) {
        // resize only if needed
        if(size == newSize) return;

        int oldSize = size;
        int recycled = releaseAll();
        // frames of the old pool that are still out and were not returned
        int missed = oldSize - recycled;

        size = newSize;
        pool = new Pools.SynchronizedPool<>(newSize);

        int requiring = newSize - missed;
        for(int x = 0; x < requiring; x++) {
            // generate new instance of frames
            pool.release(new FyuseCameraFrame());
        }

        DLog.debug(TAG, "Setup pool to: " + newSize + "(recycled:" + recycled + ", missed: " + missed + ")");
    }

    /**
     * Retrieve the instance of this singleton class.
     *
     * @return The instance of this class
     */
    public static synchronized FrameObjectPool getInstance() {
        if(instance == null) {
            instance = new FrameObjectPool();
        }

        return instance;
    }

    /**
     * Acquires a {@link FyuseCameraFrame} instance, only creating a new one to replace a finalized frame.
     *
     * @return An instance of FrameObject or null.
     */
    public synchronized FyuseCameraFrame acquire() {
        // releaseAll sets size to 0, so the next acquire rebuilds a default pool.
        if(size == 0) {
            // the pool was torn down
            resize(DEFAULT_SIZE);
        }

        FyuseCameraFrame object = pool.acquire();
        if(object != null) {
            // A pooled frame must have had its native image released before recycle. Otherwise
            // this throws rather than hand out a used frame.
            if(object.getNativeImage() != null) {
                throw new IllegalStateException("Illegal state, the image on the pool was not recycled.");
            }
        } else if(missedCount.get() > 0) {
            missedCount.decrementAndGet();

            object = new FyuseCameraFrame();
        }

        return object;
    }

    /**
     * Returns an instance back into the pool.
     *
     * You should always recycle the FyuseFrameObject when it's not needed anymore.
     *
     * @param frame The frame instance that you want to return into the pool.
     */
    public synchronized void recycle(@Nullable FyuseCameraFrame frame) {
        if(frame == null) return;

        try {
            pool.release(frame);
        } catch(Exception e1) {
            DLog.error("FyIPo", "FyuseCameraFrame already recycled, check for double recycling.");
        }
    }

    /**
     * Resizes the pool to the number of frames of the given size that fit into half of the
     * maximum memory, clamped between 1 and the default size.
     *
     * @param width  The width of the frames
     * @param height The height of the frames
     * @return true when the pool was resized
     */
    public boolean adjustForFrameSize(int width, int height) {
        // This uses half the VM heap limit. For example, 512 MB gives 256 MB, and a 12 MB frame
        // estimate then gives 21 frames, clamped to 6.
        long memory = Runtime.getRuntime().maxMemory() / 2;

        long estimatedFrameSize = FyuseCameraFrame.getEstimatedSize(width, height);

        int estimate = (int)(memory / estimatedFrameSize);

        int poolSize = MathUtil.clamp(estimate, 1, DEFAULT_SIZE);

        // Either branch rebuilds the pool and destroys all idle frames.
        if(poolSize < size) {
            DLog.debug(TAG, "Shrink pool to: " + poolSize + "(" + estimate + ")");
            resize(poolSize);
            return true;
        } else if(poolSize > size) {
            DLog.debug(TAG, "Grow pool to: " + poolSize + "(" + estimate + ")");
            resize(poolSize);
            return true;
        }
        return false;
    }

    public int getSize() {
        return size;
    }

    /**
     * Used to notify this FrameObjectPool that one frame was finalized instead of recycled.
     */
    public void onFrameFinalized() {
        // The counter is atomic, so it can be bumped without holding the pool lock.
        missedCount.incrementAndGet();

        DLog.debug(TAG, "Finalized a FyuseCameraFrame. This can lead to an empty pool of images!");
    }

    /**
     * Tries to acquire a frame from this pool or create a new instance if this pool is empty
     *
     * @return A ready to use FyuseCameraFrame
     */
    @NonNull
    public synchronized FyuseCameraFrame obtain() {
        DLog.debug(TAG, "require");

        FyuseCameraFrame frame = acquire();

        // Unlike acquire, this never returns null.
        if(frame == null) {
            frame = new FyuseCameraFrame();
        }

        return frame;
    }

    /**
     * Releases all instances.
     *
     * @return The numbers released in this call.
     */
    public int releaseAll() {
        // This method is not synchronized itself; resize calls it under the pool lock. Frames
        // still checked out are not destroyed, only counted as missing by resize.
        DLog.debug(TAG, "teardown()");

        int index = 0;
        if(pool != null) {
            FyuseCameraFrame frame = null;
            while((frame = pool.acquire()) != null) {
                frame.destroy();
                index++;
            }
        }
        size = 0;
        return index;
    }
}
