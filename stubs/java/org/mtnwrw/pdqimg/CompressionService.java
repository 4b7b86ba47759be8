package org.mtnwrw.pdqimg;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.Deflater;

/**
 * Stand-in for pdqimg's compressor: a stream is a 64-byte header (magic "PDQS", width, height,
 * format, stream size including the header, all big-endian ints) followed by the image bytes,
 * deflated. Lossless, whatever the quality asked for.
 */
public class CompressionService {
    static final int MAGIC = 0x50445153; // "PDQS"
    static final int HEADER_SIZE = 64;

    public enum quality {
        QUALITY_LOW,
        QUALITY_MEDIUM,
        QUALITY_HIGH
    }

    public enum queuestatus {
        QUEUE_OK,
        QUEUE_BUSY,
        QUEUE_ERROR
    }

    private static ExecutorService queue;

    /** Starts the compression threads that addToQueue hands its entries to. */
    public static synchronized void initialize(int threads) {
        if (queue == null) {
            queue = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
                final Thread thread = new Thread(r, "PDQCompression");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /** Compresses the entry's image into its buffer on a compression thread, then calls compressionDone. */
    public static synchronized queuestatus addToQueue(final CompressionQueueEntry entry) {
        if (queue == null || entry.PImage == null) return queuestatus.QUEUE_ERROR;
        try {
            queue.execute(() -> {
                boolean ok;
                try {
                    ok = compressPDQImage(entry.PImage, entry.quality, entry.output);
                } catch (PDQBuffer.PDQBufferError | RuntimeException e) {
                    ok = false;
                }
                entry.compressionDone(ok);
            });
            return queuestatus.QUEUE_OK;
        } catch (RejectedExecutionException e) {
            return queuestatus.QUEUE_BUSY;
        }
    }

    /** Writes the stream of a decoder's 4:2:0 output buffer (sized by the format) into output. */
    public static boolean compressMediaCodecBuffer(ByteBuffer buffer, android.media.MediaFormat format, quality q,
                                                   PDQBuffer output) throws PDQBuffer.PDQBufferError {
        final int width = format.getInteger(android.media.MediaFormat.KEY_WIDTH);
        final int height = format.getInteger(android.media.MediaFormat.KEY_HEIGHT);
        return compressPDQImage(PDQImage.createFromByteBuffer(buffer, width, height, 35, null), q, output);
    }

    /** Writes the stream of image into output; false when it doesn't fit. */
    public static boolean compressPDQImage(PDQImage image, quality q, PDQBuffer output) throws PDQBuffer.PDQBufferError {
        final byte[] raw = new byte[image.data.capacity()];
        final ByteBuffer src = image.data.duplicate();
        src.rewind();
        src.get(raw);
        final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(raw);
        deflater.finish();
        final byte[] packed = new byte[raw.length + 1024];
        final int packedLength = deflater.deflate(packed);
        final boolean complete = deflater.finished();
        deflater.end();
        final ByteBuffer out = output.getBuffer();
        if (!complete || HEADER_SIZE + packedLength > out.capacity()) return false;
        out.clear();
        out.putInt(MAGIC).putInt(image.getWidth()).putInt(image.getHeight()).putInt(image.getFormat())
                .putInt(HEADER_SIZE + packedLength);
        out.position(HEADER_SIZE);
        out.put(packed, 0, packedLength);
        out.flip();
        return true;
    }
}
