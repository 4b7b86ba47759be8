/*
 * Runs the processing of one recorded Fyuse in three stages on the calling thread.
 * prepareProcessing sets up the workspace, builds a descriptor and runs the vislib processing job
 * while a small EGL surface is current. stabilize then picks a drop-and-stabilize controller,
 * starts an imager thread and decodes the video track with MediaCodec, handing each kept frame to
 * that thread through its surface. packContainer writes the processed state back into the session,
 * and run drives the stages in order and reports the outcome to the listener. The volatile
 * cancelRequested flag set by cancel is polled in each stage, and the thumbnail field is shared
 * with cancel under this object's lock.
 */
package com.beltevik.sdk.processor.internal;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.ext.FyuseDescriptor;
import com.beltevik.sdk.common.ext.internal.FyuseDataManager;
import com.beltevik.sdk.common.ext.internal.util.FyuseSetup;
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils;
import com.beltevik.sdk.common.internal.Magic;
import com.beltevik.sdk.common.internal.device.DeviceCapabilities;
import com.beltevik.sdk.common.internal.opengl.EglCore;
import com.beltevik.sdk.common.internal.coroutines.CodecConfigurator;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;
import com.beltevik.sdk.processor.FyuseProcessorParameters;
import com.beltevik.sdk.processor.ProcessError;
import com.beltevik.sdk.processor.ProcessedImageListener;
import com.beltevik.sdk.processor.internal.messages.ProcessorEvents;
import com.beltevik.sdk.processor.internal.resize.SizeLimiter;

import app.concurrent.Timing;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseContainerType;
import beltevik.vislib.FyuseProcessorJob;
import beltevik.vislib.FyuseProcessorWrapper;
import beltevik.vislib.FyuseSize;
import beltevik.vislib.TransformationParametersVec;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * The private implementation class for the processor.
 * Handles all the heavy-weight work of processing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FyuseStabilizer {

    private static final String LOG_TAG = "FyuseStabilizer";
    /**
     * One second, used as the wait for both dequeueInputBuffer and dequeueOutputBuffer, so one
     * pass of the decode loop can block for up to two seconds.
     */
    private static final int DEQUEUE_TIMEOUT_US = 1000000;
    /**
     * Timeout for handing frames over to the imager thread.
     */
    private static final int WAIT_TIMEOUT_MS = 1000;

    private static final boolean ENABLED = true;

    /**
     * 2MP
     */
    private static final int FULL_HD_PIXELS = 1920 * 1080;
    /**
     * approx 8MP
     */
    private static final int UHD_4K_PIXELS = 3840 * 2160;
    /**
     * 12MP
     */
    private static final int HIGH_RES_PIXELS = 4000 * 3000;
    private static final float HIGH_THRESHOLD = 1.2E7f;
    private static final float LOW_THRESHOLD = 0.3E7f;


    private static final String CONFIG_KEY_DEBUG_DUMP = "3b00a5bc56cd5e793566bfcd56532685";
    private static final String CONFIG_KEY_BACKUP = "cea5711c3478ebb7273e61b880a70062";
    /**
     * Negative result codes of decodeLoop and decodeVideoTrack; they are kept below zero so they
     * cannot be confused with a frame count, which is never negative.
     */
    private static final int RESULT_CANCELLED = -1;
    private static final int RESULT_TIMEOUT = -2;
    private static final int RESULT_TRACK_FORMAT_ERROR = -3;
    private static final int RESULT_NO_VIDEO_TRACK = -4;
    private static final int RESULT_NOT_READY = -5;
    private static final int RESULT_DECODE_FAILED = -6;

    /**
     * Wraps the data manager and owns the workspace, metadata, thumbnail and container files for
     * the whole run.
     */
    private FyuseBackup session;

    /**
     * Created in prepareProcessing from the fyuse; stabilize and packContainer read its magic
     * sizes, mask and transformation parameters.
     */
    private FyuseDescriptor descriptor;

    private Fyuse fyuse;

    /**
     * Initialised, made current and released on the thread that runs prepareProcessing.
     */
    private final EglCore surfacePool = new EglCore<>(2);

    private boolean aborted = false;

    /**
     * The drop-and-stabilize controller chosen in stabilize; it decides per decoded frame whether
     * it is processed and supplies the output file and container type.
     */
    private CodecController stabilizer = null;

    /**
     * Divisor applied to the presentation timestamps of the samples fed into the decoder.
     */
    private int sampleRateDivisor = 8;

    /**
     * Non-null only while stabilize decodes, so cancel can reach the imager thread only during
     * that window.
     */
    private ImagerThread frameQueue = null;

    /**
     * Copied from fyuse.isFlipped in prepareProcessing and passed to the controller's setEnabled.
     */
    private boolean flagFromFyuse = false;

    private ProcessedImageListener listener;

    private FyuseProcessorParameters processorParameters;

    /**
     * Stays RECORDED unless a decode succeeds, and packContainer updates the fyuse only for other
     * types.
     */
    private FyuseContainerType containerType = FyuseContainerType.RECORDED;

    /**
     * Volatile because cancel writes it while the decode and processing loops read it.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Taken from the imager thread's extracted count when decoding ends and written into the fyuse
     * as its frame count.
     */
    private int processedFrameCount = 0;

    /**
     * Guarded by this object's lock in stabilize and cancel, since either side may recycle it.
     */
    private Bitmap thumbnail;

    /**
     * Passed on to the stabilizer together with the listener.
     */
    private boolean reportProgress = true;

    /**
     * Set only while the vislib job is created and run, so cancel can forward cancellation to it.
     */
    private FyuseProcessorJob processingJob;

    /**
     * Creates the stabilizer for the given Fyuse data.
     *
     * @param listener Listener that receives the processing results.
     */
    public FyuseStabilizer(FyuseDataManager fyuseDataManager, FyuseProcessorParameters processorParameters, ProcessedImageListener listener, boolean reportProgress) {
        // The session is created here, but its workspace is not prepared until prepareProcessing
        // runs.
        session = new FyuseBackup(fyuseDataManager);
        this.processorParameters = processorParameters;
        this.listener = listener;
        this.reportProgress = reportProgress;
    }

    /**
     * Feeds extractor samples into the decoder and drains decoded frames until the decoder signals
     * end of stream. offset starts at the fyuse's stabilization data frame offset and grows by one
     * for each frame the controller does not report ready, so the result is that start plus the
     * number of frames queued for the imager. Cancellation returns RESULT_CANCELLED, and the
     * counter of try-again results is never reset, so the 502nd such result over the whole loop
     * returns RESULT_TIMEOUT.
     */
    private int decodeLoop(MediaExtractor extractor, MediaCodec decoder, int offset) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        int[] inputChunk = {0};
        boolean inputEos = false;
        boolean outputEos = false;
        int timeoutCount = 0;
        // dequeue available output buffers from the decoders
        int nextFyuseFrameIndex = 0;
        while (!outputEos) {
            if (cancelRequested) {
                DLog.debug(LOG_TAG, "Processing is cancelled. " + session.getPath());
                return RESULT_CANCELLED;
            }
            if (aborted) {
                return offset;
            }
            // Input is fed only until the end-of-stream buffer has been queued; after that the
            // loop just drains output.
            if (!inputEos) {
                inputEos = feedInput(decoder, extractor, inputBuffers, inputChunk);
            }
            int outputBufferIndex = decoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEos = true;
                // An end-of-stream buffer that carries no data ends decoding at once with the
                // current count.
                if (info.size <= 0) {
                    // set the end of stream, even if it has no content
                    frameQueue.setPreviewEnabled(true);
                    return offset;
                }
            }
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                DLog.debug("extractFrames", "dequeueOutputBuffer try again " + timeoutCount);
                // Trace: the first try-again sees 0 and counts to 1; the 501st sees 500 and counts
                // to 501; the 502nd sees 501 and returns the timeout code.
                if (timeoutCount > 500) {
                    return RESULT_TIMEOUT;
                }
                timeoutCount++;
                try {
                    Thread.sleep(1, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new output format is read but not used; the loop simply continues.
                decoder.getOutputFormat();
            } else if (outputBufferIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && outputBufferIndex >= 0) {
                // nextFyuseFrameIndex counts every decoded frame while offset counts only
                // processed ones; for example, if frames 0 and 1 are ready and frame 2 is not,
                // after three frames the index is 3 and offset is the start plus one.
                boolean preview = stabilizer.isReady(nextFyuseFrameIndex);
                // On the last data-carrying frame the imager's preview flag is set from whether
                // this frame is processed.
                if (outputEos) {
                    if (!preview && info.size > 0) {
                        frameQueue.setPreviewEnabled(true);
                    } else {
                        frameQueue.setPreviewEnabled(false);
                    }
                }
                // This call blocks until the frame is accepted by the imager or cancellation is
                // seen, so offset advances only after the hand-over.
                releaseOutputFrame(outputBufferIndex, decoder, offset, preview);
                if (!preview) {
                    offset++;
                }
                nextFyuseFrameIndex++;
            }
        }
        return offset;
    }

    /**
     * Runs the drop-and-stabilize pass over the recorded video using the per-frame mask and
     * transformation parameters. Returns null unless setup or decoding fails; on a positive decode
     * result it also adopts the controller's container type, moves its output file into the fyuse
     * directory and saves the thumbnail.
     */
    private ProcessError stabilize(@NonNull BoolVec mask,
                                   @NonNull final TransformationParametersVec transformParams) {
        processedFrameCount = 0;
        final Magic magic = descriptor.getMagic();
        int total = 0;
        DropStabilize dropStabilize = null;
        try {
            // total counts the mask entries that are false, the frames expected in the output; a
            // mask of true, false, false, true gives total 2.
            for (int i = 0; i < mask.size(); i++) {
                if (!mask.get(i)) {
                    total++;
                }
            }

            // Keeps a scaled copy of the thumbnail frame for the container.
            CodecController.FrameCallback thumbnailListener = new CodecController.FrameCallback() {
                @Override
                public void onFrame(@NonNull Bitmap bitmap) {
                    // scaleToMaxSize may return its input unchanged; in that case an immutable
                    // ARGB_8888 copy is kept, so the stored thumbnail is always a bitmap separate
                    // from the one passed to the callback.
                    thumbnail = InternalFyuseUtils.scaleToMaxSize(bitmap);
                    if (thumbnail == bitmap) {
                        thumbnail = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    }
                }
            };
            // The cache option selects the MPEG controller; otherwise the PDQ controller is used.
            if (processorParameters.getEnableFyuseCache()) {
                DLog.debug(LOG_TAG, "FyuseCache is enabled");
                dropStabilize = new DropStabilizeMPEG(this.fyuse, session, magic.getCameraWidth(), magic.getCameraHeight(),
                        magic.getWidth(), magic.getHeight(), total, thumbnailListener);
            }
            if (dropStabilize == null) {
                dropStabilize = new DropStabilizePDQ(this.fyuse, session, magic.getCameraWidth(), magic.getCameraHeight(),
                        magic.getWidth(), magic.getHeight(), total, thumbnailListener);
            }
            dropStabilize.setThresholds(0.3f, 0.2f);
            // Trace: 4000 x 3000 is 12,000,000 pixels, so the divisor is 2; 3840 x 2160 is
            // 8,294,400, so it is 4; 1920 x 1080 keeps the default of 8.
            int cameraPixels = magic.getCameraWidth() * magic.getCameraHeight();
            // reduce sampling for high resolution cameras
            if (cameraPixels >= HIGH_RES_PIXELS) {
                sampleRateDivisor = 2;
            } else if (cameraPixels >= UHD_4K_PIXELS) {
                sampleRateDivisor = 4;
            }
        } catch (Exception e) {
            DLog.debug(LOG_TAG, "Unexpected error", e);
            return ProcessError.UNEXPECTED.withCustomMessage(e);
        }
        // The controller is fully configured before it is handed to the imager thread and starts
        // receiving frames.
        dropStabilize.setRollingShutterEnabled(
                DeviceCapabilities.getInstance().isRollingShutterCompensationEnabled());
        dropStabilize.setMask(mask);
        dropStabilize.setTransformation(transformParams);
        dropStabilize.setEnabled(flagFromFyuse);
        dropStabilize.setStrength(descriptor.globalScale);
        dropStabilize.setLinked(listener, reportProgress);
        stabilizer = dropStabilize;
        // The imager thread works at the processed width and height from the magic, not at camera
        // size.
        frameQueue = new ImagerThread(stabilizer, descriptor.getMagic().getWidth(), descriptor.getMagic().getHeight());


        int resultCode;
        try {
            // The thread starts before decoding, because decodeVideoTrack initialises it and
            // configures the decoder to render into its surface.
            frameQueue.start();
            resultCode = decodeVideoTrack();
        } catch (Exception e) {
            DLog.debug(LOG_TAG, "Unexpected error", e);
            return ProcessError.UNEXPECTED.withCustomMessage(e);
        } finally {
            // ensure that the frame queue thread is shutdown properly.
            frameQueue.shutdown();
            // The extracted count is read before the reference is cleared; packContainer later
            // uses it as the processed frame count.
            processedFrameCount = frameQueue.getExtractedCount();
            frameQueue = null;
        }
        // Only a positive decode result moves the output into place and saves the thumbnail.
        // Failure codes are logged and reported as an error.
        if (resultCode > 0) {
            containerType = stabilizer.getContainerType();
            session.moveIntoDir(stabilizer.getOutputFile());
            // Shared lock with cancel; the isRecycled check covers a thumbnail already freed by
            // it.
            synchronized (this) {
            if (thumbnail != null && !thumbnail.isRecycled()) {
                try {
                    // The rotated bitmap is saved and recycled, and the original thumbnail is
                    // recycled in the finally block even when saving throws.
                    Bitmap filtered = InternalFyuseUtils.rotateForDisplay(thumbnail, fyuse);
                    if (filtered != null) {
                        session.saveThumbnail(filtered, fyuse);
                        // ensure that the created bitmap is also recycled
                        filtered.recycle();
                    }
                } catch (IOException ex) {
                    DLog.debug(LOG_TAG, "Unable to update thumbnail", ex);
                }
                finally {
                    thumbnail.recycle();
                    thumbnail = null;
                }
            }
            }

            // A mismatch is only logged; for example, total 120 and a result of 118 logs a warning
            // but still succeeds.
            if (resultCode != total) {
                DLog.warn("FStb", "Expected " + total + ", but were " + resultCode);
            } else {
                DLog.info("FStb", "total: " + resultCode);
            }
        } else {
            DLog.error("FStb", "exit with " + resultCode);
            // Negative codes become CORRUPT_DATA; a zero result reaches the null return below
            // without an error.
            if (resultCode < 0) {
                return ProcessError.CORRUPT_DATA.withCustomMessage("could not decode video");
            }
        }
        return null;
    }

    /**
     * Retrieve the decoded frame, queue it for display and release the original output buffer.
     *
     * @param decoderOutputIndex Index of the decoder's output buffer.
     * @param decoder            The decoder that owns the output buffer.
     * @param offset             Index of the frame within the output.
     * @param preview            Whether the frame is not queued for processing.
     */
    private void releaseOutputFrame(int decoderOutputIndex, MediaCodec decoder, int offset, boolean preview) {
        // A frame the controller does not process is not rendered: if the imager still holds this
        // index, it waits up to a second for its release, then returns the buffer with render set
        // to false.
        if (preview) {
            if (frameQueue.hasFrame(decoderOutputIndex)) {
                try {
                    frameQueue.releaseFrame(decoderOutputIndex, 1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    DLog.debug(LOG_TAG, "Decoding interrupted", e);
                    return;
                }
            }
            decoder.releaseOutputBuffer(decoderOutputIndex, false);
            return;
        }
        boolean frameQueued = false;
        // Queue frames for stabilization and release a single decoder output
        // at a time.
        while (!frameQueued && !cancelRequested) {
            try {
                if (frameQueue.offerFrame(decoderOutputIndex, 1000, TimeUnit.MILLISECONDS)) {
                    frameQueued = true;
                    // The frame is tagged with its output offset before the buffer is released
                    // with render set to true, which pushes the image to the imager's surface.
                    frameQueue.queueFrame(offset, 1000, TimeUnit.MILLISECONDS);
                    decoder.releaseOutputBuffer(decoderOutputIndex, true);
                } else {
                    DLog.warn(LOG_TAG, "Queueing frame to processing imager failed, retrying...");
                }
            } catch (InterruptedException e) {
                DLog.debug(LOG_TAG, "Interrupt in decoding", e);
            }
        }
    }

    /**
     * Feeds the given Codec with the input from the Extractor instance.
     *
     * @param decoder      The codec to be fed with input data.
     * @param extractor    The extractor used to fetch input frames.
     * @param inputBuffers The input buffers of the decoder.
     * @param inputChunk   Counter of the queued samples.
     * @return true once the end of stream has been queued.
     */
    private boolean feedInput(MediaCodec decoder,
                      MediaExtractor extractor,
                      ByteBuffer[] inputBuffers,
                      int[] inputChunk) {
        boolean inputEos = false;
        // A negative index means no input buffer freed up within a second; false is returned so
        // the caller tries again on its next pass.
        int inputBufIndex = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        if (inputBufIndex >= 0) {
            int chunkSize = extractor.readSampleData(inputBuffers[inputBufIndex], 0);
            // A negative sample size means the extractor has no more samples, so an empty buffer
            // flagged end of stream is queued.
            if (chunkSize < 0) {
                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEos = true;
            } else {
                // Presentation times are divided by sampleRateDivisor; a sample at 400,000
                // microseconds with the default 8 is queued at 50,000.
                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                        extractor.getSampleTime() / sampleRateDivisor, 0 /*flags*/);
                extractor.advance();
                inputChunk[0]++;
            }
        } else {
            DLog.debug("extractInput", "dequeueInputBuffer returns " + inputBufIndex);
        }
        return inputEos;
    }

    /**
     * Setup the processing environment and process the file with Vislib.
     *
     * @return State of initialization.
     */
    private ProcessError prepareProcessing() {
        // I/O failures anywhere in workspace, metadata or descriptor setup are reported as
        // FILE_NOT_FOUND.
        try {
            // Workspace results 2, 3 and 4 map to errors; any other value continues setup.
            switch (session.prepareWorkspace()) {
                case 2:
                    return ProcessError.NOT_ENOUGH_SPACE;
                case 3:
                    return ProcessError.FILE_NOT_FOUND;
                case 4:
                    return ProcessError.CORRUPT_DATA.withCustomMessage("can't open");
            }
            // The raw size metadata is best effort; a failure is only logged.
            try {
                session.putMetadata("rawSize (MB)", FileUtils.bytesToMb(
                        FileUtils.folderSize(session.getFyuseDirectory())));
            } catch (Exception ex) {
                DLog.warn(LOG_TAG, "Problem retrieving raw directory size.");
            }

            fyuse = session.getBundle().getFyuse();
            flagFromFyuse = fyuse.isFlipped();
            // Initialize descriptor that is legacy input for Vislib
            descriptor = createDescriptor();
            descriptor.setFyusePath(session.getFyuseDirectory().getPath());
            // A boolean in the SDK config enables copying the workspace to external storage; a
            // missing config skips it.
            if (FyuseSDK.getConfig() != null && FyuseSDK.getConfig().getBoolean(CONFIG_KEY_DEBUG_DUMP, false)) {
                session.backupToExternal();
            }
        } catch (IOException e) {
            DLog.debug(LOG_TAG, "Error when processing: ", e);
            return ProcessError.FILE_NOT_FOUND;
        }
        // Setup Vis parameters
        FyuseProcessorWrapper.ZoomMode mode;
        // The profile chosen for the recording mode replaces the caller's parameters for the rest of
        // the run.
        FyuseProcessorParameters desiredParameters = FyuseProcessorParameters.profileFor(fyuse.getRecordingMode(), processorParameters);
        // The zoom mode is converted by constant name, so valueOf throws IllegalArgumentException
        // if the wrapper enum lacks a constant of the same name.
        mode = FyuseProcessorWrapper.ZoomMode.valueOf(desiredParameters.getZoomMode().name());
        // Later reads, such as the cache option in stabilize, see the profile chosen here.
        processorParameters = desiredParameters;
        boolean forceLoopClosureCheck = processorParameters.getForceCheckLoopClosure();
        boolean enableLoopClosure = processorParameters.getEnableLoopClosure();
        boolean enableRollingShutterCompensation = DeviceCapabilities.getInstance().isRollingShutterCompensationEnabled();
        DLog.debug(LOG_TAG, "Zoom mode: " + mode.toString());
        DLog.debug(LOG_TAG, "Enable LC: " + enableLoopClosure);
        DLog.debug(LOG_TAG, "Force LC check: " + forceLoopClosureCheck);
        DLog.debug(LOG_TAG, "Enable RSC: " + enableRollingShutterCompensation);
        // Debug information
        session.putMetadata("zoomMode", mode.toString());
        session.putMetadata("enableLoopClosureCheck", enableLoopClosure);
        session.putMetadata("forceLoopClosureCheck", forceLoopClosureCheck);
        session.putMetadata("enableRollingShutterCompensation", enableRollingShutterCompensation);
        // Initialize the EGL surface from the current thread so that it can be
        // released on the same thread when done
        surfacePool.setSize(32, 32).initialize().makeCurrent();
        // The limiter returns width at index 0 and height at index 1.
        int[] maxProcessingSize = SizeLimiter.limitDimensions((int) fyuse.getCameraSize().getWidth(), (int) fyuse.getCameraSize().getHeight());
        int maxProcessingWidth = maxProcessingSize[0];
        int maxProcessingHeight = maxProcessingSize[1];
        // Stays false unless a job was created and runJob returned true.
        boolean resultStream = false;
        try {
            File output = session.getTempDir();
            // Cancellation is checked before creating the job and again before running it; while
            // the job runs, cancel forwards to cancelJob instead.
            if (!cancelRequested) {
                processingJob = FyuseProcessorWrapper.makeProcessingJob(descriptor, output.getPath(),
                        maxProcessingWidth, maxProcessingHeight, ENABLED, forceLoopClosureCheck,
                        false, mode, enableLoopClosure, enableRollingShutterCompensation);
                if (!cancelRequested) {
                    resultStream = processingJob != null && processingJob.runJob();
                }
            }
        } catch (IOException e) {
            DLog.debug(LOG_TAG, "I/O exception caught", e);
        } finally {
            // Cleared on every exit so a later cancel does not reach a finished job.
            processingJob = null;
        }
        // Release the surface pool before the stabilization.
        surfacePool.release();
        if (resultStream) {
            return null;
        }
        // An I/O error, or no job from vislib, leaves resultStream false and is reported as corrupt data.
        return ProcessError.CORRUPT_DATA.withCustomMessage("could not do vis processing");
    }

    /**
     * @return Number of frames processed.
     */
    private int decodeVideoTrack() {
        // Returns the count from decodeLoop or one of the negative result codes.
        File input = session.videoFile();
        // debug options leads to duplicate of the original mp4
        Bundle foundConfig = FyuseSDK.getConfig();
        // A second boolean in the SDK config exports a copy of the video; failure is only logged.
        if (foundConfig != null && FyuseSDK.getConfig().getBoolean(CONFIG_KEY_BACKUP, false)) {
            try {
                session.exportFile();
            } catch (IOException e) {
                DLog.debug(LOG_TAG, "Could not create backup", e);
            }
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input.getPath());
            int videoTrackIndex = -1;
            String mime = null;
            try {
                // The first track whose MIME type starts with "video/" is selected; with an audio
                // track at 0 and video at 1, index 1 is chosen and later tracks are ignored.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        extractor.selectTrack(i);
                        videoTrackIndex = i;
                        break;
                    }
                }
            } catch (IllegalArgumentException ex) {
                DLog.error(LOG_TAG, "unable to get track format");
                return RESULT_TRACK_FORMAT_ERROR;
            }
            if (videoTrackIndex < 0) {
                DLog.error(LOG_TAG, "unable to find a video track");
                return RESULT_NO_VIDEO_TRACK;
            }
            // The imager must be initialised before its surface is passed to the decoder.
            if (!frameQueue.init()) {
                return RESULT_NOT_READY;
            }
            MediaCodec decoder;
            long st;
            // mime still holds the selected track's type, because the loop breaks right after
            // selecting it.
            decoder = MediaCodec.createDecoderByType(mime);
            CodecConfigurator.configure(decoder, extractor.getTrackFormat(videoTrackIndex),
                    frameQueue.getSurface(), 0);
            decoder.start();
            int resultCode = 0;
            try {
                st = System.currentTimeMillis();
                // Counting starts at the fyuse's stabilization data frame offset rather than at
                // zero.
                resultCode = decodeLoop(extractor, decoder, fyuse.getStabilizationDataFrameOffset());
                long et = System.currentTimeMillis();
                // Stored in seconds; a 2,500 ms extraction is recorded as 2.5.
                session.putMetadata("extractionTime (s)", ((et - st) / 1000.0));
                DLog.debug("TIMING", "extraction took " + (et - st) + " ms");
            } finally {
                // The decoder is stopped and released even when the decode loop throws, and the
                // extractor is released in the outer finally.
                try {
                    decoder.stop();
                } finally {
                    decoder.release();
                }
            }
            return resultCode;
        } catch (Exception ex) {
            DLog.debug(LOG_TAG, "Unable to process", ex);
            return RESULT_DECODE_FAILED;
        } finally {
            extractor.release();
        }
    }

    private FyuseDescriptor createDescriptor() {
        FyuseDescriptor descriptor = new FyuseDescriptor(fyuse, session.getFyuseDirectory().getName(),
                session.getPath());
        // The camera size is cast to int, dropping any fractional part.
        descriptor.getMagic().setCameraWidth((int) fyuse.getCameraSize().getWidth());
        descriptor.getMagic().setCameraHeight((int) fyuse.getCameraSize().getHeight());
        return descriptor;
    }

    /**
     * Clean the directory, set states and archive the Fyuse container.
     *
     * @return true if the container was packed.
     */
    private boolean packContainer() {
        // Fails before any fyuse state changes if the directory cannot be cleared, and run then
        // reports that the container could not be packed.
        try {
            session.clearDirectory();
        } catch (IOException e) {
            DLog.debug(LOG_TAG, "Copy from temp dir failed.", e);
            return false;
        }
        // Only processed containers reload the magic and record processed size, frame count and
        // size metadata.
        if (containerType != FyuseContainerType.RECORDED) {
            FyuseSetup.loadMagic(fyuse, session.getFyuseDirectory().getPath());
            fyuse.setProcessedSize(new FyuseSize(descriptor.getMagic().getWidth(), descriptor.getMagic().getHeight()));
            fyuse.setNumberOfFrames(processedFrameCount);
            session.updateFyuse(fyuse);
            try {
                File processedDir = session.getFyuseDirectory();
                if (processedDir != null) {
                    session.putMetadata("processedSize (MB)", FileUtils.bytesToMb(
                            FileUtils.folderSize(processedDir)));
                }
            } catch (Exception ex) {
                DLog.warn(LOG_TAG, "Problem retrieving processed directory size.");
            }
        }
        session.setContainerType(containerType);
        // The first update reports the recorded frame count; the second reports the processed
        // count, and it carries the loop-closed flag only for processed containers.
        ProcessorEvents.updateState(session.getPath(), fyuse.getFrameCount(), fyuse.isLoopClosed());
        ProcessorEvents.updateState(session.getPath(), processedFrameCount, containerType != FyuseContainerType.RECORDED
                && fyuse.isLoopClosed());
        return true;
    }

    /**
     * Will trigger the local post-processing quit and release.
     */
    public void cancel() {
        // The flag is set first so that every polling loop stops, then the vislib job and the
        // imager thread are cancelled.
        cancelRequested = true;
        try {
            if (processingJob != null) {
                processingJob.cancelJob();
            }
        } catch (Exception e) {
            DLog.error(LOG_TAG, "Could not cancel FyuseProcessor");
        }
        if (frameQueue != null) {
            frameQueue.cancel();
        }
        // Recycling under the lock keeps it from racing with the thumbnail save in stabilize.
        synchronized (this) {
            if (thumbnail != null) {
                thumbnail.recycle();
            }
            thumbnail = null;
        }
    }

    /**
     * Main processing routine.
     */
    public void run() {
        // Reset flags
        try {
            long startJob = System.currentTimeMillis();
            ProcessorEvents.sendStart(session.getPath());
            boolean success = false;
            ProcessError processErr = null;
            aborted = false;
            long startTs = Timing.nowNanos();
            // Vislib processing must succeed before stabilize can read the mask and transformation
            // parameters from the descriptor.
            ProcessError processingErr = prepareProcessing();
            // A cancellation during preparation also blocks stabilization, even when preparation
            // itself succeeded.
            success = (processingErr == null && cancelRequested == false);
            long vislibEnd = System.currentTimeMillis();
            if (success) {
                processErr = stabilize(descriptor.droppedOffline, descriptor.transformParameters);
            }
            long stabilizeEnd = System.currentTimeMillis();
            if (success && processErr == null) {
                // total processing time
                session.putMetadata("processingT (s)", ((stabilizeEnd - startJob) / 1000.0));
                session.putMetadata("doVislibProcessingT (s)", ((vislibEnd - startJob) / 1000.0));
                session.putMetadata("dropAndStabilizeT (s)", ((stabilizeEnd - vislibEnd) / 1000.0));
                if (listener != null) {
                    listener.onDescriptorReady(null, descriptor);
                }
                // Only a packed container leads to onProcessComplete; a pack failure is reported
                // as CORRUPT_DATA.
                boolean masked = packContainer();
                if (masked) {
                    DLog.debug(LOG_TAG, "Processing took: " + Timing.elapsedMillis(startTs));
                    // the container is packed before the listener hears of it (a slicer reads it then)
                    session.release();
                    if (listener != null) {
                        listener.onProcessComplete(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(null, ProcessError.CORRUPT_DATA.withCustomMessage(
                                "could not pack container"));
                    }
                }
            } else {
                // Cancellation takes precedence, then a preparation error, then the stabilization
                // error.
                if (cancelRequested) {
                    listener.onError(null, ProcessError.USER_CANCEL_REQUEST);
                } else if (processingErr != null) {
                    listener.onError(null, processingErr);
                } else {
                    listener.onError(null, processErr);
                }
            }
        } catch (Exception ex) {
            DLog.debug(LOG_TAG, "Unexpected error", ex);
            if (listener != null) {
                listener.onError(null, ProcessError.UNEXPECTED.withCustomMessage(ex));
            }
        } finally {
            // The session is released on every exit, including after an exception.
            session.release();
        }
    }
}
