package stubs.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's media extractor (android.media.MediaExtractor, native): it reads the
 * video files that {@link ShadowVideoMuxer} writes (a recording, a stabilized video, a slice),
 * wherever they were copied or unpacked to: their tracks, and the samples of the selected tracks
 * in order with their time and flags (a key frame is a sync sample). A file the muxer didn't
 * write fails as an unknown format. Registered for every test in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class ShadowVideoExtractor {
    private static final class Sample {
        int track;
        int size;
        long timeUs;
        int flags;
        long position;
    }

    private String path;
    private final List<MediaFormat> tracks = new ArrayList<>();
    private final List<Sample> samples = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private int current = -1;

    /** Reads the tracks and the index of the samples; a sample still being written is left out. */
    @Implementation
    protected void setDataSource(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readInt() != ShadowVideoMuxer.MAGIC) throw new IOException("Failed to instantiate extractor.");
            int count = in.readInt();
            long position = 8;
            for (int i = 0; i < count; i++) {
                String mime = in.readUTF();
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, mime);
                int width = in.readInt();
                int height = in.readInt();
                if (width > 0) format.setInteger(MediaFormat.KEY_WIDTH, width);
                if (height > 0) format.setInteger(MediaFormat.KEY_HEIGHT, height);
                tracks.add(format);
                position += 2 + mime.getBytes("UTF-8").length + 8;
            }
            long length = new java.io.File(path).length();
            while (true) {
                Sample sample = new Sample();
                try {
                    sample.track = in.readInt();
                    sample.size = in.readInt();
                    sample.timeUs = in.readLong();
                    sample.flags = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                sample.position = position + 20;
                position = sample.position + sample.size;
                if (position > length || in.skipBytes(sample.size) < sample.size) break;
                samples.add(sample);
            }
        } catch (EOFException e) {
            throw new IOException("Failed to instantiate extractor.");
        }
        this.path = path;
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (index < 0 || index >= tracks.size()) throw new IllegalArgumentException();
        return new MediaFormat(tracks.get(index));
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index < 0 || index >= tracks.size()) throw new IllegalArgumentException();
        selected.add(index);
        current = next(-1);
    }

    private int next(int from) {
        for (int i = from + 1; i < samples.size(); i++) {
            if (selected.contains(samples.get(i).track)) return i;
        }
        return samples.size();
    }

    private Sample sample() {
        return current >= 0 && current < samples.size() ? samples.get(current) : null;
    }

    /** The current sample into the buffer at offset (position at offset, limit at its end); -1 past the last. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) throws IOException {
        Sample sample = sample();
        if (sample == null) return -1;
        byte[] bytes = new byte[sample.size];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(sample.position);
            file.readFully(bytes);
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(bytes);
        buffer.limit(offset + sample.size).position(offset);
        return sample.size;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        Sample sample = sample();
        return sample == null ? -1 : sample.track;
    }

    @Implementation
    protected long getSampleTime() {
        Sample sample = sample();
        return sample == null ? -1 : sample.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        Sample sample = sample();
        if (sample == null) return -1;
        return (sample.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (sample() == null) return false;
        current = next(current);
        return sample() != null;
    }

    @Implementation
    protected void release() {
        tracks.clear();
        samples.clear();
        selected.clear();
        current = -1;
    }
}
