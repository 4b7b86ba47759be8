package com.beltevik.sdk.common.ext.internal;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.internal.DataSource2;
import com.beltevik.sdk.common.internal.coroutines.UdiUtil;

import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseDataBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.mtnwrw.pdqimg.CompressionService;
import org.mtnwrw.pdqimg.PDQBuffer;

/**
 * The frames of a fyuse. Made from a container and its bundle: the frame store that starts at the
 * bundle's image data offset. Made from its videos (in its workspace, beside its metadata): the
 * frames of the stabilized video where it exists, else of the recorded one, decoded once into the
 * frame cache (fyuse/frames/ in the app's cache folder, a file named by the third part of the
 * fyuse's udi and the video's checksum), compressed as the processor writes frames, and read
 * from there.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FyuseDataSource extends DataSource2 {
    private static final String TAG = "FyuseDataSource";
    private static final long DEQUEUE_TIMEOUT_US = 10000L;

    /** The video the frames are decoded from, or null for a container's frame store. */
    @Nullable
    private final File video;

    public FyuseDataSource(File fyuseFile, FyuseDataBundle bundle) {
        super(fyuseFile);
        start = bundle.getImageDataOffset();
        length = bundle.getImageDataSize();
        video = null;
    }

    public FyuseDataSource(File rawFile, File stabilizedFile) {
        this(stabilizedFile.exists() ? stabilizedFile : rawFile);
    }

    private FyuseDataSource(File video) {
        super(cacheFile(video));
        this.video = video;
    }

    private static File cacheFile(File video) {
        final Fyuse fyuse = new Fyuse();
        fyuse.readFromFile(new File(video.getParentFile(), Constants.MAGIC_FILE_NAME).getPath());
        final CRC32 checksum = new CRC32();
        try (InputStream in = new CheckedInputStream(new FileInputStream(video), checksum)) {
            final byte[] bytes = new byte[1 << 16];
            while (in.read(bytes) >= 0) ;
        } catch (IOException e) {
            DLog.e(TAG, "Cannot read " + video);
        }
        return new File(FyuseSDK.getContext().getCacheDir(),
                "fyuse/frames/" + UdiUtil.getThirdPart(fyuse.getUdi()) + "-" + Long.toHexString(checksum.getValue()));
    }

    /** A video's frames are decoded into the frame cache first, unless it holds them already. */
    @Override
    public synchronized boolean open(AccessMode mode, LockMode lock) {
        if (video != null && !file.exists() && !decode(video)) {
            return false;
        }
        return super.open(mode, lock);
    }

    /** Decodes each frame of the video's track and writes it, compressed, as the next frame of the cache. */
    private boolean decode(File video) {
        final File part = new File(file.getPath() + ".decoding");
        final DataSource2 cache = new DataSource2(part);
        final MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(video.getPath());
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                final MediaFormat track = extractor.getTrackFormat(i);
                if (track.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    format = track;
                    extractor.selectTrack(i);
                }
            }
            if (format == null || !cache.open(AccessMode.READ_WRITE, LockMode.TRUNCATE)) return false;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            final PDQBuffer compressed = PDQBuffer.allocateBuffer(
                    format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) / 2);
            boolean inputDone = false;
            int frame = 0;
            while (true) {
                final int input = inputDone ? -1 : decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (input >= 0) {
                    final int size = extractor.readSampleData(decoder.getInputBuffer(input), 0);
                    inputDone = size < 0;
                    decoder.queueInputBuffer(input, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(),
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                final int output = decoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                if (output < 0) continue;
                if (info.size > 0) {
                    final ByteBuffer buffer = decoder.getOutputBuffer(output);
                    if (!CompressionService.compressMediaCodecBuffer(buffer, decoder.getOutputFormat(),
                            CompressionService.quality.QUALITY_LOW, compressed)) return false;
                    final FileOutputStream stream = cache.openOutputStream(frame++);
                    try {
                        stream.getChannel().write(compressed.getBuffer());
                    } finally {
                        cache.produceStream(stream);
                    }
                }
                decoder.releaseOutputBuffer(output, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
            return part.renameTo(file);
        } catch (IOException | PDQBuffer.PDQBufferError | RuntimeException e) {
            DLog.e(TAG, "Cannot decode the frames of " + video + ": " + e);
            return false;
        } finally {
            cache.close();
            extractor.release();
            if (decoder != null) decoder.release();
            part.delete();
        }
    }
}
