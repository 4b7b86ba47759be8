/*
 * Base for load steps, typed by their own subclass so init and setUp return it. A job is set up by
 * init or setUp, then start runs startLoad on the calling thread, which by default only calls
 * storeResult. A RuntimeException from startLoad passes through handleException and
 * handleRuntimeFailure to fail, which marks the job finished and sends one FyuseException to the
 * listener and the load callback, whichever of them are set. recycle resets subclass state, drops
 * callbacks and key, and returns the job to its pool.
 */
package com.beltevik.sdk.viewer.internal.load.engine;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.FyuseException;
import com.beltevik.sdk.viewer.internal.Priority;
import com.beltevik.sdk.viewer.internal.load.Key;

import app.concurrent.pool.Pools;

/**
 * One step of a load, keyed by what it loads. start runs startLoad; failures reach the Listener
 * and the LoadCallback; cancel stops it; a pooled job goes back to its pool through recycle.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class LoadJob<T extends LoadJob<T>> {

    public interface Listener {
        void notifySuccess();

        void handleFailure(FyuseException e);
    }

    public interface LoadCallback {
        void onLoadFailed(FyuseException exception);
    }

    /**
     * Null for a job that is not pooled; recycle then only clears its state.
     */
    @Nullable private final Pools.Pool<T> pool;
    protected Key key;
    protected Priority priority = Priority.NORMAL;
    /**
     * Volatile because cancel may come from another thread; start checks it only once, before
     * startLoad.
     */
    protected volatile boolean isCancelled = false;
    protected volatile boolean isFinished = false;
    protected int threadPriority;
    protected int id;
    @Nullable private Listener listener;
    @Nullable private LoadCallback loadCallback;
    @Nullable private Engine.EngineCallback callbacks;

    protected LoadJob(@Nullable Pools.Pool<T> pool) {
        this.pool = pool;
    }

    @SuppressWarnings("unchecked")
    protected T init(Key key, Priority priority, Listener listener, int id) {
        this.key = key;
        this.priority = priority;
        this.listener = listener;
        this.id = id;
        // Both flags are cleared so a pooled job that was cancelled or finished can run again.
        this.isCancelled = false;
        this.isFinished = false;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    protected T setUp(Key key, @Nullable Engine.EngineCallback callbacks, LoadCallback loadCallback,
                      int threadPriority) {
        this.key = key;
        this.callbacks = callbacks;
        this.loadCallback = loadCallback;
        this.threadPriority = threadPriority;
        this.isCancelled = false;
        this.isFinished = false;
        return (T) this;
    }

    public Key getKey() {
        return key;
    }

    @Nullable
    protected Engine.EngineCallback getCallbacks() {
        return callbacks;
    }

    /** Runs the job on the calling thread. */
    public final void start() {
        if (isCancelled) {
            return;
        }
        try {
            startLoad();
        } catch (RuntimeException e) {
            handleException(e);
        }
    }

    /** By default a job stores its result. */
    protected void startLoad() {
        storeResult();
    }

    protected void storeResult() {
    }

    protected void handleException(RuntimeException ex) {
        handleRuntimeFailure(ex);
    }

    protected void handleRuntimeFailure(RuntimeException ex) {
        fail(ex.getMessage());
    }

    protected void fail(String message) {
        FyuseException e = new FyuseException(message);
        // Marked finished before the callbacks run, so a callback that reads isFinished sees the
        // job as done.
        finish();
        if (listener != null) {
            listener.handleFailure(e);
        }
        if (loadCallback != null) {
            loadCallback.onLoadFailed(e);
        }
    }

    public void cancel() {
        isCancelled = true;
        // The hooks run only after the flag is set, in this order: stop the load, react to the
        // cancel, drop the callback.
        cancelLoad();
        onCancel();
        clearCallback();
    }

    protected void cancelLoad() {
    }

    protected void onCancel() {
    }

    protected void clearCallback() {
    }

    protected void finish() {
        isFinished = true;
    }

    /** Drops the callbacks; the job reports nothing more. */
    protected void release() {
        listener = null;
        loadCallback = null;
        callbacks = null;
    }

    protected void reset() {
    }

    @SuppressWarnings("unchecked")
    protected void recycle() {
        // Reset and release come before the pool takes the job back, so its next user starts with
        // no key or callbacks from the last load.
        reset();
        release();
        key = null;
        if (pool != null) {
            pool.release((T) this);
        }
    }
}
