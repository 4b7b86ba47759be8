package com.beltevik.sdk.processor.internal;

import android.media.MediaCodec;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.encoder.BaseMPEGEncoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import proguard.KeepLib;

/**
 * Encodes frames that are supplied as YUV420SP byte buffers. Submitted frames are queued via
 * {@link #submitFrame(ByteBuffer)} and copied into the codec's input buffers as soon as
 * {@link #onInputBufferReady(MediaCodec, int)} reports a free one. The final input buffer is
 * then provided to the codec via {@link MediaCodec#queueInputBuffer(int, int, int, long, int)}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BufferedMPEGEncoder extends BaseMPEGEncoder {
    /**
     * Tag for every log line of this encoder.
     */
    private static final String TAG = "BMPEG";

    /** How long we wait for a buffer ready event */
    private static final int WAIT_LIMIT_MS = 2000;
    /** Used for waiting and providing the signal that input frame is ready */
    private final Semaphore frameSemaphore = new Semaphore(0);
    /** Presentation time of the next frame, in microseconds */
    private long presentationTimeUs = 0;
    /**
     * Stays 1 until startInput() sets it from frameRate. For example, 15 fps gives 1000000 / 15 =
     * 66666 µs per frame.
     */
    private long frameDurationUs = 1;
    /** Preliminary storage for frames to be added to codec */
    private final ConcurrentLinkedQueue<ByteBuffer> pendingFrames = new ConcurrentLinkedQueue<>();
    /** Indices of the free codec input buffers */
    private final LinkedList<Integer> inputBufferIndices = new LinkedList<>();
    /** Receives the buffers once they are not needed anymore */
    private BufferConsumer consumer;

    /**
     * Receives buffers once they were handed to the codec, use this to put back buffers to the pool
     */
    public interface BufferConsumer {
        public void consume(ByteBuffer buffer);
    }

    /**
     * @param w width of picture to be encoded
     * @param h height of picture to be encoded
     * @param consumer the consumer used for recycling the buffers back to the pool
     */
    public BufferedMPEGEncoder(int w, int h, BufferConsumer consumer) {
        super("BufEnc", w, h);
        // Set the properties according to our strategy
        flipped = true;
        useSurfaceInput = true;
        this.consumer = consumer;
    }

    /**
     * Get a buffer and feed it to the encoder.
     * @param input the frame to be fed
     * @return true if the image was queued
     */
    private boolean feedInputBuffer(ByteBuffer input) throws InterruptedException {
        int pos;
        // Block for the code to set the queue index.
        synchronized (inputBufferIndices) {
            int wait = 0;
            // Waits in 200 ms slices, at most ten of them (WAIT_LIMIT_MS). If no index arrives, it
            // returns false and the frame stays at the head of pendingFrames.
            while (inputBufferIndices.isEmpty() && wait < WAIT_LIMIT_MS) {
                inputBufferIndices.wait(200);
                wait += 200;
            }
            // Get an index, failure to get an index is valid scenario
            Integer value = inputBufferIndices.poll();
            if (value != null) {
                pos = value;
            } else {
                return false;
            }
        }
        // If an index was found, expect to get a buffer
        if (pos >= 0) {
            int flags = 0;
            // Sets the key frame flag (1 is MediaCodec.BUFFER_FLAG_KEY_FRAME) on the first frame
            // whose time crosses a whole second divisible by iFrameInterval. At 15 fps, frame 16
            // has 1066656 µs, so last = 0 and current = 1, and it is flagged when the interval is
            // 1. The frame at time 0 is never flagged here.
            if (presentationTimeUs > 0) {
                long intervalLast = (presentationTimeUs - frameDurationUs) / 1000000;
                long intervalCurrent = (presentationTimeUs) / 1000000;
                if (intervalLast < intervalCurrent && (intervalCurrent % iFrameInterval == 0)) {
                    flags = 1;
                }
            }
            // Rewind input buffer
            ((Buffer) input).rewind();
            ByteBuffer inputBuffer = codec.getInputBuffer(pos);
            if (inputBuffer != null) {
                // Give data to encoder
                inputBuffer.put(input);
                // The size is always a full YUV420SP frame of 1.5 bytes per pixel, e.g. 1280x720
                // gives 1382400.
                codec.queueInputBuffer(pos, 0, videoWidth * videoHeight * 3 / 2, presentationTimeUs, flags);
                return true;
            } else {
                DLog.e(TAG, "InputBuffer is null " + pos);
            }
        }
        return false;
    }

    @Override
    protected void onInputBufferReady(MediaCodec mc, int index) {
        synchronized (inputBufferIndices) {
            // Runs when the codec reports a free input buffer. notifyAll wakes feedInputBuffer()
            // or signalEndOfStream() waiting on this list.
            inputBufferIndices.add(index);
            inputBufferIndices.notifyAll();
        }
    }

    /**
     * Add a frame. Added frames are not copied, hence the original buffer needs to stay untouched.
     * @param frame raw image data
     * @return true if the frame was not taken because the encoder is not recording
     */
    public boolean submitFrame(ByteBuffer frame) {
        // A true return means the frame was not taken, so the caller still owns the buffer and
        // must recycle it.
        if (!recording) {
            return true;
        }
        // Releases one permit per queued frame, so the permit count follows the queue size that
        // awaitFrame() checks.
        pendingFrames.add(frame);
        frameSemaphore.release();
        return false;
    }

    @Override
    protected int encodeAvailableFrames() {
        int added = 0;
        // Add pending frames
        try {
            while (!pendingFrames.isEmpty()) {
                // Peeks instead of polling, so a frame that cannot be fed yet stays queued and is
                // tried again on the next pass.
                ByteBuffer pBuffer = pendingFrames.peek();
                if (pBuffer == null) {
                    continue;
                }
                if (feedInputBuffer(pBuffer)) {
                    try {
                        // Now release next
                        pendingFrames.poll();
                        frameSemaphore.acquire();
                        added++;
                        presentationTimeUs += frameDurationUs;
                    } finally {
                        // Return the buffer back to the consumer
                        if (consumer != null) {
                            // Runs in finally, so the buffer goes back to its pool even if
                            // acquire() is interrupted.
                            consumer.consume(pBuffer);
                        }
                    }
                } else {
                    break;
                }
            }
        } catch (InterruptedException i) {
            DLog.warn(TAG, "Interrupted");
        }
        return added;
    }

    @Override
    protected void startInput() {
        // Every start begins at time 0. Permits left from an earlier session are dropped so
        // awaitFrame() does not wake for frames that are gone.
        presentationTimeUs = 0;
        frameDurationUs = (long)(1000000.0 / frameRate);
        frameSemaphore.drainPermits();
    }

    @Override
    protected void signalEndOfStream() {
        try {
            int retryCount = 0;
            int index = -1;
            // Keeps polling until an index is found or about 2000 ms of empty 200 ms waits add up.
            while (index == -1) {
                synchronized (inputBufferIndices) {
                    // Block and wait for a free input buffer
                    if (inputBufferIndices.isEmpty()) {
                        inputBufferIndices.wait(200);
                    }
                    Integer newIndex = inputBufferIndices.poll();
                    if (newIndex != null) {
                        index = newIndex;
                    } else {
                        retryCount += 200;
                    }
                }
                if (index >= 0) {
                    // The end-of-stream time equals the last frame's time. With 30 input frames at
                    // 15 fps it is 29 * 1000000 / 15 = 1933333 µs.
                    long outTime = (long)(((getInputFrames() - 1L) * 1000000L) / frameRate);
                    codec.getInputBuffer(index);
                    codec.queueInputBuffer(index, 0,0, outTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                // Retry until the wait limit is reached
                if (retryCount < WAIT_LIMIT_MS) {
                    continue;
                } else {
                    DLog.error(TAG, "Unable to get an input buffer for signalling EOS");
                    return;
                }
            }
        } catch (InterruptedException i) {
            return;
        }
    }

    @Override
    protected void awaitFrame() throws InterruptedException {
        // Waits at most 50 ms for a pending frame. The permit is put back at once so the count
        // still matches pendingFrames.
        if (frameSemaphore.tryAcquire(50, TimeUnit.MILLISECONDS)) {
            frameSemaphore.release();
        }
    }

    @Override
    @KeepLib
    public void quit() {
        // Frames still queued after the codec quits are handed back to the consumer so their pool
        // buffers are not lost.
        super.quit();
        // This is more like warning, the application should make sure the pending frames are
        // all drained, this is done by waiting for the # of output frames, then invoking quit
        if (!pendingFrames.isEmpty()) {
            DLog.error(TAG, "quit, but there were still images in the queue: " + pendingFrames.size());
            while (!pendingFrames.isEmpty()) {
                ByteBuffer pBuffer = pendingFrames.poll();
                if (consumer != null) {
                    consumer.consume(pBuffer);
                }
            }
        }
    }
}
