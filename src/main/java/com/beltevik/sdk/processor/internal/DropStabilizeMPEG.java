package com.beltevik.sdk.processor.internal;

import android.view.Surface;

import app.concurrent.pool.ByteBufferPool;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.encoder.BaseMPEGEncoder;
import com.beltevik.sdk.common.ext.internal.util.ColorHelper;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseContainerType;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Renders the stabilized frames, converts them to YUV and encodes them with a
 * {@link BufferedMPEGEncoder}.
 */
public class DropStabilizeMPEG extends DropStabilize {

    /**
     * Log tag.
     */
    private static final String TAG = "DS26x";
    /** For storing the YUV frames */
    private ByteBufferPool yuvPool;
    /** Temporary buffer for keeping the RGBA data */
    private ByteBuffer rgbBuffer;
    /** Preview mode */
    private int mode;
    /** The file the encoder writes to */
    private File outputFile;
    /** Encoder */
    private BaseMPEGEncoder mpegEncoder;
    /** Offset added to the frame index when looking up the mask */
    private int frameOffset = 0;
    /** Number of frames handed to the encoder */
    private int encodedFrames = 0;
    /** The backup config */
    private FyuseBackup config;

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
    public DropStabilizeMPEG(Fyuse fy, FyuseBackup config, int pW, int pH,
                             int w, int h, int mode, CodecController.FrameCallback cb) {
        super(fy, config, pW, pH, w, h, mode, cb);
        outputFile = config.getStabilizedFile();
        // acquireBlocking() below may wait until the encoder returns a buffer through
        // recycleBuffer().
        yuvPool = new ByteBufferPool(3);
        this.mode = mode;
        this.config = config;
    }

    private void recycleBuffer(ByteBuffer buf) {
        if (yuvPool != null) {
            yuvPool.release(buf);
        }
    }

    /**
     * Creates new codec surface for drawing the default texture
     */
    private void createCodecSurface() {
        // Any previous surface is released first. If creation fails, codec stays null.
        if (codec != null) {
            codec.releaseAll();
        }
        try {
            codec = new CodecOutputSurface(width, height, createEncoder());
        } catch (Exception e) {
            codec = null;
            DLog.warn(TAG, "createCodecSurface() failed", e);
        }
    }

    @Override
    public Surface getSurface() {
        return codec.getSurface();
    }

    // --------------------------------------------------------
    // Exports
    // --------------------------------------------------------

    /**
     * Sets the mask for frames to include in the move
     *
     * @param mask contains true or false
     */
    @Override
    public void setMask(BoolVec mask) {
        this.mask = mask;
    }

    /**
     * Sets the flipping state of the transformations
     *
     * @param mode true to enable flipping
     */
    @Override
    public void setEnabled(boolean mode) {
        transformHolder.setFlipped(mode);
    }

    /**
     * Check if the given frame will be included in the output file
     *
     * @param index of the frame
     * @return true if this frame will be re-encoded, or false otherwise
     */
    @Override
    public boolean isReady(int index) {
        if (mask != null) {
            index += frameOffset;
            // Indices outside the mask count as included. With offset 5, frame 2 reads mask[7]. A
            // null mask includes nothing.
            return (index < 0 || index >= mask.size()) ? true : mask.get(index);
        }
        return false;
    }

    /**
     * @return container type for this variant
     */
    @Override
    public FyuseContainerType getContainerType() {
        return FyuseContainerType.SEQ_STABILIZED;
    }

    /**
     * Sets the offset added to the frame index when looking up the mask.
     *
     * @param oFrames the offset
     */
    @Override
    public void setFrameCount(int oFrames) {
        frameOffset = oFrames;
    }

    @Override
    public void setLooping(boolean loop) {
        // This is automatic
    }

    /**
     * Gets the target output file
     *
     * @return the file that will part of the Fyuse or was written to
     */
    @Override
    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public synchronized boolean start() {
        // The encoder returns each YUV buffer to yuvPool once it has been copied into the codec.
        mpegEncoder = new BufferedMPEGEncoder(width, height,
                (ByteBuffer buffer) -> recycleBuffer(buffer));
        config.putMetadata("i-frameRate", 75F);
        // 15 fps must match the 1e9 / 15 ns timestamps set in isKeyFrame(). An I-frame interval of
        // 1 gives one key frame per second.
        mpegEncoder.setFrameRate(15);
        mpegEncoder.setBitrateScales(threshold1, threshold2).setBitrateMode(2)
            .setIFrameInterval(1).toFile(outputFile).start();
        // The encoder must be ready before the surface is built, and recording starts last so
        // submitFrame() accepts frames.
        mpegEncoder.waitForReady();
        createCodecSurface();
        if (codec == null) {
            return false;
        }
        mpegEncoder.startRecording();
        return true;
    }

    @Override
    public boolean isKeyFrame(int index) {
        if (mpegEncoder.isRecording()) {
            updateRollingShutter(index);
            // The product is computed in long so it cannot overflow. Frame 30 gives 2000000000 ns,
            // i.e. 2 s.
            codec.setTimestamp(index * 1000_000_000L / 15L);
            codec.setMatrix(transformHolder.getInverseMatrix(index));
            codec.drawFrame(false);
            if (rgbBuffer == null) {
                // Allocated once at 4 bytes per pixel and reused for every frame.
                rgbBuffer = ByteBuffer.allocateDirect(width * height * 4);
            }
            codec.readPixels(rgbBuffer);
            pipeline.onFrame(rgbBuffer, index);
            // Convert the frame
            ByteBuffer pBuffer = yuvPool.acquireBlocking(width * height * 3 / 2);
            ColorHelper.convertRGBAToYUV420SP(rgbBuffer, pBuffer, width, height);
            // True means the encoder did not take the frame, so the buffer goes straight back to
            // the pool.
            if(((BufferedMPEGEncoder) mpegEncoder).submitFrame(pBuffer)) {
                yuvPool.release(pBuffer);
            } else {
                // stop() waits until the encoder's output count reaches this number.
                encodedFrames++;
            }
            // Swaps the EGL buffers.
            codec.release();
            return true;
        }
        return false;
    }

    /**
     * Stops the encoder and releases the resources
     */
    @Override
    public synchronized void stop() {
        if (mpegEncoder != null) {
            // Polls every 50 ms until every counted frame has come out, then quits. The field is
            // nulled so a second stop() does nothing.
            // Wait until all submitted frames have been output (a stopping encoder feeds no more)
            try {
                while (mpegEncoder.getOutputFrames() < encodedFrames) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException x) {
                DLog.error(TAG, "Interrupted");
            }
            // Now we can stop safely
            mpegEncoder.stopRecording();
            mpegEncoder.quit();
            mpegEncoder = null;
            super.stop();
        }
    }
}
