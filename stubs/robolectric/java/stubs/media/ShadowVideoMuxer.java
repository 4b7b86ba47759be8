package stubs.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's MP4 muxer (android.media.MediaMuxer, native): it writes a plain video
 * file that {@link ShadowVideoExtractor} reads back. On start the tracks (mime, width, height),
 * then each sample as written: its track, size, presentation time, flags and bytes. Robolectric's
 * own muxer writes the bare sample bytes, which no extractor can split into samples again.
 * Registered for every test in robolectric.properties.
 */
@Implements(android.media.MediaMuxer.class)
public class ShadowVideoMuxer {
    static final int MAGIC = 0x53564d31; // "SVM1"

    private DataOutputStream out;
    private final List<MediaFormat> tracks = new ArrayList<>();
    private boolean started;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new DataOutputStream(new FileOutputStream(path));
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("Muxer is not initialized.");
        tracks.add(format);
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() throws IOException {
        if (started || out == null) throw new IllegalStateException("Can't start due to wrong state.");
        out.writeInt(MAGIC);
        out.writeInt(tracks.size());
        for (MediaFormat format : tracks) {
            out.writeUTF(format.getString(MediaFormat.KEY_MIME));
            out.writeInt(format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0);
            out.writeInt(format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0);
        }
        out.flush();
        started = true;
    }

    /** The sample's bytes are those at info.offset of the buffer, as the device's muxer reads them. */
    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) throws IOException {
        if (!started) throw new IllegalStateException("writeSampleData is called in invalid state");
        if (trackIndex < 0 || trackIndex >= tracks.size()) throw new IllegalArgumentException("trackIndex is invalid");
        byte[] bytes = new byte[info.size];
        ByteBuffer sample = byteBuf.duplicate();
        sample.limit(info.offset + info.size).position(info.offset);
        sample.get(bytes);
        synchronized (this) {
            out.writeInt(trackIndex);
            out.writeInt(info.size);
            out.writeLong(info.presentationTimeUs);
            out.writeInt(info.flags);
            out.write(bytes);
            out.flush();
        }
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) throw new IllegalStateException("Can't stop due to wrong state.");
        started = false;
        out.close();
    }

    @Implementation
    protected void release() throws IOException {
        if (out != null) out.close();
        out = null;
    }
}
