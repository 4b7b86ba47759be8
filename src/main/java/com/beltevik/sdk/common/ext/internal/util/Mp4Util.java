package com.beltevik.sdk.common.ext.internal.util;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * MP4 Utilities
 * Hook them up for {@link MediaExtractor}, to extract various os Mp4 related.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Mp4Util {
    private static final String TAG = "Mp4Util";

    /**
     * Counts video frames
     *
     * @param extractor Mp4 extractor
     * @return number of frames.
     */
    public static int countVideoFrames(MediaExtractor extractor) {
        boolean done = false;
        int count = 0;
        long lastTS = -1;
        // One buffer is reused for every sample, and each sample must fit in it.
        ByteBuffer buffer = ByteBuffer.allocate(10731520);
        boolean keyFrame = false;
        while (!done) {
            ((Buffer) buffer).clear();
            int sampleSize = extractor.readSampleData(buffer, 0);
            // A negative size marks the end of the selected track.
            if (sampleSize < 0) {
                done = true;
                continue;
            }
            int flags = extractor.getSampleFlags();
            long ts = extractor.getSampleTime();
            // Advancing before the filters means skipped samples cannot stall the loop.
            extractor.advance();
            // don't consider any frame until we get the first key frame (flag 0x1)
            if (!keyFrame) {
                if ((flags & MediaExtractor.SAMPLE_FLAG_SYNC) == 0) {
                    DLog.debug(TAG, "Waiting for the first keyframe to start counting");
                    continue;
                }
                keyFrame = true;
            }
            // don't consider frame with flag 0x4, this is part (partial) frame
            if ((flags & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) == MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) {
                DLog.debug(TAG, "Partial frame, continue without counting up");
                continue;
            }
            // Something wrong with data, ts should be always >= 0
            if (ts < 0) {
                continue;
            }

            // count in video track frames, with different time stamp.
            if (ts != lastTS) {
                count++;
                lastTS = ts;
            }
        }
        return count;
    }

    private static String getMime(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    private static int getWidth(MediaFormat format) {
        return format.getInteger(MediaFormat.KEY_WIDTH);
    }

    private static int getHeight(MediaFormat format) {
        return format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    private static boolean isVideoTrack(MediaFormat format) {
        return getMime(format).startsWith("video/");
    }

    /**
     * Gets fast count for frames.
     *
     * @param file Input File
     * @return number of frames, or -1 if the file does not exist.
     */
    public static int countFrames(File file) {
        int count = 0;
        // An existing file with no video track, or one that fails to read, gives 0. Only a missing
        // file gives -1.
        if (file.exists()) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(file.getAbsolutePath());

                int numTracks = extractor.getTrackCount();
                for (int i = 0; i < numTracks; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    if (isVideoTrack(format)) {
                        extractor.selectTrack(i);
                        // Only the first video track is counted.
                        count = countVideoFrames(extractor);
                        break;
                    }
                }
                extractor.release();
            } catch (Exception e) {
                DLog.debug(TAG, "Count frames failed", e);
                extractor.release();
            }
        } else {
            return -1;
        }
        return count;
    }

    /**
     * Gets video size.
     *
     * @param file Input file to read.
     * @return Pair with width and height of the video.
     * On success both dimensions are >= 0, else -1 if the file does not exist
     * and -2 if no video size could be read.
     */
    @NonNull
    public static Pair<Integer,Integer> getVideoSize(File file) {
        int width = 0;
        int height = 0;
        if (file.exists()) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(file.getAbsolutePath());

                int numTracks = extractor.getTrackCount();
                for (int i = 0; i < numTracks; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    if (isVideoTrack(format)) {
                        extractor.selectTrack(0);
                        // Dimensions come from the format of the first video track.
                        width = getWidth(format);
                        height = getHeight(format);
                        extractor.release();
                        return new Pair<>(width, height);
                    }
                }
                extractor.release();
            } catch (Exception e) {
                DLog.debug(TAG, "Count frames failed", e);
                extractor.release();
            }
            // Returned both when no video track exists and when reading throws.
            return new Pair<>(-2, -2);
        } else {
            return new Pair<>(-1, -1);
        }
    }


}
