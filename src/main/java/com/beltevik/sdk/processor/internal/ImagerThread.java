package com.beltevik.sdk.processor.internal;

import android.view.Surface;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.Size;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles thread and frame synchronization between encoding/decoding threads
 * Two queues are used to store the frames that have been fed to the codec,
 * but not yet processed (pendingFrames), as well as the frame that are
 * currently not available (inFlightFrames).
 * This implementation currently allows a single thread to be feeding the
 * codecs, as well as putting frames into the queue, and another thread
 * taking frames out of the queues and processing them. Synchronization is
 * done by:
 * - {@link #releaseFrame(int, long, TimeUnit)} maintains, adds frame to
 * inFlightFrame queue and removes it subsequently. Meanwhile,
 * {@link #offerFrame(int, long, TimeUnit)} blocks the feeding thread until
 * the frame is no longer in the queue, signaling that the frame was released.
 * The queue size has been chosen to be one, which means that offerFrame()
 * will only return if the frame has been released.
 *
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ImagerThread extends Thread {
    private static final String TAG = "ProcImg";
    private static final boolean DEBUG = false;

    /**
     * Used both as the idle wait for a command in run() and as the timeout passed to feedFrame.
     */
    private static final int WAIT_TIMEOUT_MS = 25;

    private enum Command {
        CMD_IDLE,
        CMD_INIT,
        CMD_WAIT_FOR_IMAGE,
    }

    private Command command = Command.CMD_IDLE;
    private final Lock commandLock = new ReentrantLock();
    private final Lock frameLock = new ReentrantLock();
    private final Condition commandCondition = commandLock.newCondition();
    private final Condition frameCondition = frameLock.newCondition();

    private volatile boolean stopping = false;

    private CodecController extractor;
    private int width;
    private int height;
    private Size surfaceSize = null;
    private boolean initSucceeded = false;

    /**
     * Capacity one: at most one frame number is pending and one is in flight. A timed offer on a
     * full queue waits until the slot frees or the timeout ends.
     */
    private BlockingQueue<Integer> pendingFrames = new ArrayBlockingQueue<>(1);
    private BlockingQueue<Integer> inFlightFrames = new ArrayBlockingQueue<>(1);

    private int extractedCount = 0;

    private boolean cancelled = false;


    public ImagerThread(CodecController extractor, int width, int height) {
        this.extractor = extractor;
        this.width = width;
        this.height = height;
    }

    /**
     * Requests a new image from the image stream
     */
    private void requestImage() {
        commandLock.lock();
        command = Command.CMD_WAIT_FOR_IMAGE;
        commandCondition.signalAll();
        commandLock.unlock();
    }

    public void cancel() {
        cancelled = true;
        extractor.finish();
        interrupt();
    }

    public void setPreviewEnabled(boolean isEnabled) {
        extractor.setLooping(isEnabled);
    }

    public boolean hasFrame(int frameNum) {
        return inFlightFrames.contains(frameNum);
    }

    /**
     * Returns false if the previous frame still occupies the in-flight slot when the timeout ends.
     */
    public boolean offerFrame(int frameNum, long timeout, TimeUnit unit) throws InterruptedException {
        return inFlightFrames.offer(frameNum, timeout, unit);
    }

    /**
     * @hide
     */
    int getExtractedCount() {
        return extractedCount;
    }

    public boolean queueFrame(int frameNum, long timeout, TimeUnit unit) throws InterruptedException {
        return pendingFrames.offer(frameNum, timeout, unit);
    }

    public Surface getSurface() {
        return extractor.getSurface();
    }


    public void releaseFrame(int frameNum, long timeout, TimeUnit unit) throws InterruptedException {
        // The offer waits for the single slot to be free, and the poll then empties it again. The
        // offer's result is not checked, so after a timeout the poll still removes whatever frame
        // is queued.
        inFlightFrames.offer(frameNum, timeout, unit);
        inFlightFrames.poll();
    }

    /**
     * Initializes the encoder/decoder.
     */
    public boolean init() {
        boolean rc = false;

        // Once stopping is set, no further init request reaches the worker.
        if (stopping) {
            return rc;
        }

        // Both locks are taken before signalling. The worker's broadcast needs frameLock, so it
        // can only be delivered once await() below has released frameLock, and it cannot be
        // missed.
        this.commandLock.lock();
        this.frameLock.lock();

        this.command = Command.CMD_INIT;
        this.surfaceSize = new Size(width, height);

        this.commandCondition.signalAll();
        this.commandLock.unlock();
        try {
            this.frameCondition.await();
            rc = this.initSucceeded;
        } catch (InterruptedException e) {
            DLog.error(TAG, "Interrupted in init()", e);
        } finally {
            this.frameLock.unlock();
        }

        // Switches the worker into CMD_WAIT_FOR_IMAGE, where it feeds frames on every pass without
        // waiting.
        if (rc) {
            this.requestImage();
        }

        return rc;
    }

    public void shutdown() {
        if ((!stopping && !cancelled)) {
            try {
                // put() blocks until the in-flight slot is empty, so shutdown waits for the last
                // offered frame to be consumed. The -1 marker is then removed at once.
                inFlightFrames.put(-1);
                // remove added dummy from inFlightFrames
                inFlightFrames.poll();
            } catch (InterruptedException e) {
                DLog.error(TAG, "Interrupted");
            }
        }

        // stopping is set under frameLock, and the worker's final broadcast at the end of run()
        // ends this wait. The join follows that broadcast.
        this.frameLock.lock();
        if (!stopping) {
            stopping = true;
            try {
                this.frameCondition.await();
            } catch (InterruptedException e) {
                DLog.error(TAG, "Interrupted", e);
            } finally {
                this.frameLock.unlock();
            }
            try {
                this.join();
            } catch (InterruptedException e) {
                DLog.error(TAG, "Interrupted", e);
            }
        } else {
            this.frameLock.unlock();
            try {
                this.join();
            } catch (InterruptedException e) {
                DLog.error(TAG, "Noli turbare circulos meos", e);
            }
        }

        // The extractor is stopped only after the worker thread has exited.
        extractor.stop();
    }

    /**
     * Main processing loop
     */
    @Override
    public void run() {
        setName("[Processor] ImagerThread");
        // Reset before the starting thread is released, so it can't overwrite an init request.
        this.command = Command.CMD_IDLE;
        // start() holds frameLock across super.start(), so this first signal is what releases the
        // starting thread.
        this.frameLock.lock();
        this.frameCondition.signalAll();
        this.frameLock.unlock();
        this.commandLock.lock();
        try {
            // After stopping, the loop keeps running until pendingFrames is drained. An interrupt
            // from cancel() ends it at once.
            while ((!stopping || !pendingFrames.isEmpty()) && !isInterrupted()) {
                boolean processed = false;
                if (command == Command.CMD_WAIT_FOR_IMAGE) {
                    processed = true;
                }
                // only wait for a command update while no images are requested
                if (!processed) {
                    // await() releases commandLock while waiting, which lets requestImage and
                    // init change the command.
                    processed = this.commandCondition.await(WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
                // Non-short-circuit OR. Both operands are plain reads, so it behaves like ||.
                if (processed | command != Command.CMD_IDLE) {
                    boolean needBroadcast = false;
                    // Reset on every pass. Only a completed CMD_INIT pass leaves a meaningful
                    // value for init, which reads it after the broadcast.
                    initSucceeded = false;
                    switch (command) {
                        default:
                        case CMD_IDLE:
                            initSucceeded = true;
                            break;
                        case CMD_INIT:
                            // Each init request is handled once. The broadcast wakes init whether
                            // or not the start succeeded.
                            command = Command.CMD_IDLE;
                            needBroadcast = true;
                            if (surfaceSize == null) {
                                DLog.error(TAG, "Illegal surface size supplied, ignoring request");
                            } else {
                                initSucceeded = extractor.start();
                            }

                            break;
                        case CMD_WAIT_FOR_IMAGE:
                            // Each fed frame consumes one pending frame number and frees the
                            // in-flight slot, which unblocks offerFrame, releaseFrame and
                            // shutdown.
                            if (extractor.feedFrame(WAIT_TIMEOUT_MS)) {
                                int frame = pendingFrames.poll();
                                inFlightFrames.poll(); // remove frame from the in-flight queue
                                // After cancel() frames are still dequeued but are neither counted
                                // nor logged.
                                if (!cancelled) {
                                    if (extractor.isKeyFrame(frame)) {
                                        extractedCount++;
                                    } else {
                                        DLog.warn(TAG, "Could not extract/store image " + frame);
                                    }
                                    DLog.debug(TAG, "extracted frame " + frame);
                                }
                            }
                            break;
                    }
                    if (needBroadcast) {
                        this.frameLock.lock();
                        this.frameCondition.signalAll();
                        this.frameLock.unlock();
                    }
                }
            }
        } catch (InterruptedException e) {
            DLog.debug(TAG, "Cancelled");
        } catch (Exception e) {
            DLog.error(TAG, "Unexpected error", e);
        } finally {
            // Set in finally so that later init calls return false and shutdown only joins.
            stopping = true;
            this.commandLock.unlock();
        }
        // Final broadcast that ends the wait in shutdown().
        this.frameLock.lock();
        this.frameCondition.signalAll();
        this.frameLock.unlock();
    }

    /**
     * Starts the processing thread. Will block until thread has started.
     */
    @Override
    public void start() {
        try {
            // frameLock is held before the thread starts so that the first signal in run() arrives
            // only after await() has released it. An interrupt here is turned into a
            // RuntimeException.
            this.frameLock.lock();
            super.start();
            this.frameCondition.await();
        } catch (InterruptedException e) {
            DLog.error(TAG, "startup problems", e);
            throw new RuntimeException("Cannot start thread");
        } finally {
            this.frameLock.unlock();
        }
    }
}
