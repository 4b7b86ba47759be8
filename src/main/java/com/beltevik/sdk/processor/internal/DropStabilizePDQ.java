package com.beltevik.sdk.processor.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.RestrictTo;

import app.codec.core.CacheFile;
import app.concurrent.pool.ByteBufferPool;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.DataSource2;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseContainerType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.mtnwrw.pdqimg.CompressionService;
import org.mtnwrw.pdqimg.PDQBuffer;
import org.mtnwrw.pdqimg.PDQImage;

/**
 * Renders stabilized frames, converts them to PDQ images on one handler thread, compresses them
 * through CompressionService and writes them on another thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DropStabilizePDQ extends DropStabilize implements ImageCompressionEntry.CompressionListener {
    private static final String TAG = "DropStabPDQ";
    /** The file the compressed frames are written to */
    private File outputFile;

    /**
     * Number of compression jobs that are allocated up front
     */
    private static final int MAX_QUEUED = 3;
    /**
     * Used as message codes: 1 runs a WriteTask and 2 runs a HashTask.
     */
    private static final int QUALITY_HIGH_CODE = 1;
    private static final int QUALITY_LOW_CODE = 2;
    /**
     * Offset added to the frame index when looking up the mask
     */
    private int frameOffset = 0;
    /**
     * Pool of the compression jobs
     */
    private BlockingQueue<ImageCompressionEntry> jobQueue;
    private HandlerThread handlerThread;
    private MessageHandler hashHandler;
    private HandlerThread writeThread;
    private MessageHandler writeHandler;
    private ByteBufferPool bufferPool;
    /**
     * The number of compressed frames that are waiting to be written
     */
    private AtomicInteger queuedCount;
    private AtomicInteger hashingCount;
    private AtomicInteger compressingCount;
    private DataSource2 fileWriter;
    /**
     * The mask of the frames to include
     */
    private BoolVec mask2;
    /**
     * Tells the stabilizer that the recording is about to stop, no more frames are queued then.
     */
    private boolean stopping = false;

    /**
     * @param fy the fyuse being processed
     * @param config the backup configuration
     * @param pW width used for the transformations
     * @param pH height used for the transformations
     * @param w      desired output width
     * @param h      desired output height
     * @param mode   preview mode
     * @param cb the callback passed on to the preview
     */
    public DropStabilizePDQ(Fyuse fy, FyuseBackup config, int pW, int pH,
                            int w, int h, int mode, CodecController.FrameCallback cb) throws InterruptedException, PDQBuffer.PDQBufferError {
        super(fy, config, pW, pH, w, h, mode, cb);
        // The queue holds exactly MAX_QUEUED jobs, so the puts below never block. Each job buffer
        // holds w * h / 2 bytes, e.g. 460800 for 1280x720.
        jobQueue = new ArrayBlockingQueue<>(MAX_QUEUED);
        handlerThread = new HandlerThread("PDQHandler");
        writeThread = new HandlerThread("PDQWriteHandler");
        queuedCount = new AtomicInteger(0);
        compressingCount = new AtomicInteger(0);
        hashingCount = new AtomicInteger(0);
        outputFile = config.getProcessedFile();
        // RGBA frame buffers are taken by acquireBuffer() and released by HashTask.
        bufferPool = new ByteBufferPool(2);
        fileWriter = new DataSource2(outputFile);
        fileWriter.open(DataSource2.AccessMode.READ_WRITE, DataSource2.LockMode.TRUNCATE);
        CompressionService.initialize(Runtime.getRuntime().availableProcessors());
        // Allocate a fixed number of compression jobs, they are recycled after writing
        for(int i = 0; i < MAX_QUEUED; i++) {
            PDQBuffer buffer = PDQBuffer.allocateBuffer(w * h / 2);
            jobQueue.put(new ImageCompressionEntry(w, h, CompressionService.quality.QUALITY_LOW, buffer, -1, this));
        }
        // Start handlers
        handlerThread.start();
        // A handler is created only after its thread has started, since getLooper() needs a
        // running thread.
        hashHandler = new MessageHandler(handlerThread.getLooper());
        writeThread.start();
        writeHandler = new MessageHandler(writeThread.getLooper());
    }

    /**
     * @param rgbBuffer data from frame
     * @param width w
     * @param height h
     * @param index in of frame
     * @return true if queued
     */
    private boolean queueHash(ByteBuffer rgbBuffer, int width, int height, int index) {
        // This is normal if some frames come later
        if (stopping || rgbBuffer == null) {
            return false;
        }
        // Counted before posting, so stop() sees the task as pending right away.
        hashingCount.incrementAndGet();
        hashHandler.sendMessage(Message.obtain(hashHandler, 2, new HashTask(rgbBuffer, width, height, index)));
        return true;
    }

    /**
     * The returned buffer must be recycled to the bufferPool
     * once it's not needed anymore.
     * @return a buffer, possible null
     */
    private ByteBuffer acquireBuffer() {
        ByteBuffer rgbBuffer = bufferPool.acquireBlocking(width * height * 4);
        codec.readPixels(rgbBuffer);
        return rgbBuffer;
    }

    @Override
    public void setMask(BoolVec mask) {
        mask2 = mask;
    }

    @Override
    public void setEnabled(boolean mode) {
        transformHolder.setFlipped(mode);
    }

    @Override
    public boolean isReady(int index) {
        if (mask2 == null) {
            return false;
        }
        index += frameOffset;
        return (index < 0 || index >= mask2.size()) ? true : mask2.get(index);
    }

    @Override
    public boolean onCompressionDone(ImageCompressionEntry entry, boolean failed) {
        PDQImage image = entry.getImage();
        // The job is counted as queued before it leaves the compressing count, so stop() never
        // sees every counter at zero between the two stages.
        queuedCount.incrementAndGet();
        compressingCount.decrementAndGet();
        entry.setImage(null);
        if (image != null) {
            image.close();
        }
        // The job goes back to jobQueue only after WriteTask has written it.
        writeHandler.sendMessage(Message.obtain(writeHandler, 1, new WriteTask(entry)));
        // Don't return the job yet because write is still required
        return false;
    }

    @Override
    public FyuseContainerType getContainerType() {
        return FyuseContainerType.PROCESSED;
    }

    @Override
    public void setFrameCount(int oFrames) {
        frameOffset = oFrames;
    }

    @Override
    public void setLooping(boolean loop) {
        // This is automatic
    }

    @Override
    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public boolean isKeyFrame(int index) {
        updateRollingShutter(index);
        codec.setMatrix(transformHolder.getInverseMatrix(index));
        codec.drawFrame(false);

        // must either recycle the buffer or queue it for hashing
        ByteBuffer rgbBuffer = acquireBuffer();
        if (rgbBuffer != null) {
            pipeline.onFrame(rgbBuffer, index);
            // The buffer is either handed to a HashTask, which releases it, or released here.
            if (!queueHash(rgbBuffer, width, height, index)) {
                bufferPool.release(rgbBuffer);
            }
            return true;
        }
        return false;
    }

    /**
     * Waits for the pending jobs, then releases the resources
     */
    @Override
    public void stop() {
        try {
            // Polls every 10 ms until no task is hashing, compressing or waiting to be written.
            while(queuedCount.get() > 0 || compressingCount.get() > 0 || hashingCount.get() > 0) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            DLog.warn(TAG, "Interrupted", e);
        }
        // Looper.quit() drops pending messages, so it runs only after the counters reach zero.
        handlerThread.quit();
        writeThread.quit();
        if (fileWriter != null) {
            fileWriter.close();
        }
        fileWriter = null;
        super.stop();
    }

    @Override
    public void finish() {
        // Only sets the flag. queueHash() then rejects later frames.
        stopping = true;
    }

    /**
     * Go through handler
     */
    class WriteTask {

        private ImageCompressionEntry job = null;

        public WriteTask(ImageCompressionEntry job) {
            this.job = job;
        }

        /**
         * Writes the compressed data to the file and returns the job to the queue
         */
        void run() {
            if (job != null) {
                if (fileWriter != null) {
                    // Each job becomes one frame file at the job's quality.
                    CacheFile cf = fileWriter.createFrameFile(width, height, job.quality);
                    if (cf != null) {
                        FileOutputStream output = null;
                        try {
                            output = cf.openOutputStream();
                            if (output != null) {
                                output.getChannel().write(job.getOutputStream().getBuffer());
                            }
                        } catch (IOException ex) {
                            DLog.warn(TAG, "Cannot write", ex);
                        } catch (PDQBuffer.PDQBufferError ex) {
                            DLog.warn(TAG, "Buffer handling problem", ex);
                        } finally {
                            if (output != null) {
                                // Runs in finally, so the stream is passed on whenever it was
                                // opened, even after a failed write.
                                cf.produceStream(output);
                            }
                        }
                    }
                }
                // recycle the job
                try {
                    // Returning the job unblocks a HashTask waiting in take().
                    jobQueue.put(job);
                } catch (InterruptedException e) {
                    DLog.warn(TAG, "Interrupted", e);
                }
                job = null;
            }
            // Balances the increment in onCompressionDone(), even when the task had no job.
            queuedCount.decrementAndGet();
        }
    }

    /**
     * Converts a frame to a PDQ image, <em>returns</em> the buffer back to the pool
     * and queues the image for compression
     */
    class HashTask {

        private ByteBuffer buffer;
        private int width, height, frameIndex;

        public HashTask(ByteBuffer buffer, int width, int height, int frameIndex) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
            this.frameIndex = frameIndex;
        }

        /**
         * Creates the image and hands it to the compression service
         */
        void run() {
            PDQImage image = PDQImage.createFromRGBAByteBuffer(buffer, width, height, 35, null);
            // The RGBA buffer goes back to the pool as soon as the image exists.
            bufferPool.release(buffer);
            buffer = null;
            try {
                if (image != null) {
                    try {
                        // Blocks while all MAX_QUEUED jobs are compressing or being written, which
                        // throttles the hash thread.
                        ImageCompressionEntry outgoingJob = jobQueue.take();
                        outgoingJob.setImage(image);
                        outgoingJob.setQuality(frameIndex);
                        // Counted before addToQueue(), so the decrement in onCompressionDone()
                        // cannot come first.
                        compressingCount.incrementAndGet();
                        CompressionService.queuestatus status = CompressionService.addToQueue(outgoingJob);
                        if (status == CompressionService.queuestatus.QUEUE_BUSY) {
                            // server busy
                            // TODO: look whether we can adjust this
                            Thread.sleep(10);
                        }
                        // A busy status also lands here, so the image is closed, the job is
                        // returned and the frame is not retried.
                        if (status != CompressionService.queuestatus.QUEUE_OK) {
                            DLog.error(TAG, "Cannot queue image for compression");
                            // TODO: review this: once an error happens, use of image should raise error
                            image.close();
                            // return back to queue
                            jobQueue.put(outgoingJob);
                            compressingCount.decrementAndGet();
                        }
                    } catch (InterruptedException i) {
                        DLog.warn(TAG, "Interrupted", i);
                    }
                }
            } finally {
                // Runs in finally, so the count drops even for a null image or an interrupt.
                hashingCount.decrementAndGet();
            }
        }
    }

    /**
     * Runs each task on the thread of the looper it was built with.
     */
    private static class MessageHandler extends Handler {
        MessageHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case QUALITY_HIGH_CODE:
                    ((WriteTask) msg.obj).run();
                    break;
                case QUALITY_LOW_CODE:
                    ((HashTask) msg.obj).run();
                    break;
            }
        }
    }
}
