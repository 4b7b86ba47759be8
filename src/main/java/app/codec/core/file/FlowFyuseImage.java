/*
 * Wraps one flow field as float data for the image cache. The data comes either from a file or
 * from a PDQImage. From a file, the code reads a header holding width and height, then loads the
 * raw samples into a direct buffer. From a PDQImage, flowToFloat converts the flow into a
 * PDQBuffer. obtain takes a matching cached instance and passes it, with its current PDQImage, to
 * the decoder, which refills it through setInput. copy and recycle keep count of users in
 * refCount: matches refuses reuse while the count is positive, and close frees native data only
 * when the count is zero or below.
 */
package app.codec.core.file;

import app.codec.core.CacheFile;
import app.codec.core.Decoder;
import app.codec.core.FyuseImage;
import app.codec.core.ImageCache;
import app.codec.core.PixelFormat;

import android.annotation.TargetApi;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.mtnwrw.pdqimg.PDQBuffer;
import org.mtnwrw.pdqimg.PDQImage;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FlowFyuseImage implements FyuseImage<PDQImage, FloatBuffer> {

    private static final String TAG = "FlowFyuseImage";
    private static final boolean DEBUG = false;
    private boolean closed = false;
    private boolean persistent = false;
    private boolean hashOverridden = false;

    private int hashValue = 0;
    private String imageId;

    /**
     * copy increments this count and recycle decrements it. A negative count is logged but still
     * treated like zero.
     */
    private AtomicInteger refCount = new AtomicInteger(0);

    private PDQImage image;
    private PDQBuffer buffer;
    /**
     * Only the file constructor sets this. setInput and close drop it, and after that
     * asFloatBuffer falls back to the PDQBuffer.
     */
    private ByteBuffer rawBuffer;

    private int width;
    private int height;

    private long timestamp = 0;

    @TargetApi(21)
    public FlowFyuseImage(File file) {
        // If the file cannot be read, readHeader returns null and width and height stay 0.
        Size size = readHeader(file);
        if (size != null) {
            width = size.getWidth();
            height = size.getHeight();
        }
        timestamp = System.currentTimeMillis();
    }

    public FlowFyuseImage(PDQImage input) {

        if (input == null) {
            throw new IllegalArgumentException("Image is null");
        }
        width = input.getWidth();
        height = input.getHeight();
        image = input;
        // The PDQBuffer made here is what close, setInput and finalize later release.
        buffer = input.flowToFloat();
        timestamp = System.currentTimeMillis();
    }

    @Nullable
    public static FlowFyuseImage obtain(Decoder<PDQImage, FlowFyuseImage> decoder, CacheFile file,
                                              int width, int height, PixelFormat format) {

        // ImageCache is asked for an instance matching this size and FLOW-style format. On a hit,
        // the decoder gets the instance and its PDQImage to refill; on a miss, both arguments are
        // null.
        FlowFyuseImage cached = (FlowFyuseImage) ImageCache.INSTANCE.takeMatching(width, height, format, PDQImage.class);
        PDQImage input = cached != null ? cached.getInput() : null;
        return (FlowFyuseImage) decoder.decode(file, cached, input, width, height);
    }

    @Nullable
    @TargetApi(21)
    private Size readHeader(File file) {

        // Any IOException is logged and turns into a null result, and that includes the
        // EOFException readInt throws on a file shorter than its header.
        try (RandomAccessFile theFile = new RandomAccessFile(file, "r")) {
            byte[] headerBuffer = new byte[12];
            theFile.read(headerBuffer, 0, 4);

            // readInt is big-endian, but the file stores these values little-endian. For example,
            // bytes 40 01 00 00 read as 0x40010000, and swapEndian turns that into 0x140, which is
            // 320.
            int w = swapEndian(theFile.readInt()), h = swapEndian(theFile.readInt());
            // The buffer holds 8 bytes per pixel, which becomes two floats per pixel once viewed
            // as a FloatBuffer. For example, 320x240 needs 614400 bytes.
            rawBuffer = ByteBuffer.allocateDirect(w * h * 8).order(ByteOrder.LITTLE_ENDIAN);
            // The channel starts reading after the 12 header bytes. The rewind that follows moves
            // the position back to 0, so views start at the first sample and not where the read
            // stopped.
            theFile.getChannel().read(rawBuffer);
            theFile.close();
            ((Buffer) rawBuffer).rewind();

            return new Size(w, h);
        } catch (IOException e) {
            DLog.error(TAG, "IOuch", e);
        }
        return null;
    }

    /**
     * Reverses the byte order of v. For example, 0x40010000 becomes 0x00000140.
     */
    private int swapEndian(int v) {
        int b1 = (v & 0x000000ff) << 24;
        int b2 = (v & 0x0000ff00) << 8;
        int b3 = (v & 0x00ff0000) >> 8;
        // The unsigned shift is needed here: a signed >> would copy the top bit into the upper
        // bytes whenever that byte is 0x80 or higher.
        int b4 = (v & 0xff000000) >>> 24;
        v = b1 | b2 | b3 | b4;

        return v;
    }

    @Override
    public FyuseImage<PDQImage, FloatBuffer> setLabel(String name) {
        imageId = name;
        return this;
    }

    @Override
    public ByteBuffer process(@Nullable ByteBuffer input) {
        return input;
    }

    /**
     * The value becomes hashCode() until setInput() clears the override.
     */
    @Override
    public void setLevel(int level) {
        hashValue = level;
        hashOverridden = true;
    }

    @Override
    public synchronized void setInput(@NonNull PDQImage input) {
        // Resetting every flag and the count lets a closed or cached instance be used again as if
        // it had just been built.
        closed = false;
        persistent = false;
        hashOverridden = false;
        refCount.set(0);

        width = input.getWidth();
        height = input.getHeight();
        // Only the old PDQBuffer is released here, before the new one replaces it.
        if (buffer != null) {
            buffer.release();
        }
        image = input;
        // Clearing rawBuffer is necessary because asFloatBuffer prefers raw file data, and would
        // otherwise keep returning the old samples.
        rawBuffer = null;
        buffer = input.flowToFloat();
        timestamp = System.currentTimeMillis();
    }

    @Override
    public void setEnabled(boolean lock) {
        persistent = lock;
    }

    /**
     * Only an open FLOW instance with no outstanding copies and equal dimensions may be reused.
     * The dimensions come from the width and height fields.
     */
    @Override
    public synchronized boolean matches(int width, int height, PixelFormat format) {

        if (closed) {
            return false;
        } else if (format != PixelFormat.FLOW) {
            return false;
        }

        boolean dimensionMatch = this.width == width && this.height == height;
        return refCount.get() <= 0 && dimensionMatch;
    }

    @Override
    public boolean supportsType(Class type) {
        return type == FlowFyuseImage.class;
    }

    @Override
    public synchronized int getSize() {
        // Adds up the buffer capacities and the image size. A PDQBufferError from getBuffer makes
        // the whole result 0.
        if (!closed && (buffer != null || rawBuffer != null)) {
            try {
                int size = 0;

                if (buffer != null) {
                    size += buffer.getBuffer().capacity();
                }
                if (rawBuffer != null) {
                    size += rawBuffer.capacity();
                }
                if (image != null) {
                    size += image.getSize();
                }
                return size;
            } catch (PDQBuffer.PDQBufferError e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        int count = refCount.get();
        if (count < 0) {
            DLog.error(TAG, "Closing FlowFyuseImage with usage " + count);
        }
        closed = true;
        // While copies are still outstanding, the instance is only marked closed. Its buffer and
        // image stay alive until finalize releases them.
        if (count <= 0) {
            if (buffer != null) {
                buffer.release();
            }
            buffer = null;
            rawBuffer = null;
            if (image != null) {
                image.close();
            }
            image = null;
        }
    }

    @Override
    public ColorFormat getFormat() {
        return ColorFormat.FLOW;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return super.equals(o);
    }

    @Nullable
    @Override
    public String getTag() {
        return imageId;
    }

    @Override
    protected void finalize() throws Throwable {
        int count = refCount.get();

        if (count > 0) {
            DLog.warn(TAG, "Finalizing FlowFyuseImage with " + count + " references still pending: " + this);
            DLog.warn(TAG, "This will not break things, but should not happen either.");
            if (imageId != null) {
                DLog.warn(TAG, "Stored ID: " + imageId);
            }
        }
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        if (image != null) {
            image.close();
            image = null;
        }

        super.finalize();
    }

    @Override
    public synchronized boolean isValid() {
        return !closed;
    }

    @Override
    public synchronized int getHash() {
        return !closed && buffer != null ? width : 0;
    }

    @Override
    public int hashCode() {
        return hashOverridden ? hashValue : super.hashCode();
    }

    @Override
    public boolean isMutable() {
        return persistent;
    }

    @Override
    public synchronized int getRowStride() {
        return !closed && buffer != null ? height : 0;
    }

    @Override
    public synchronized boolean isReady() {
        return closed;
    }

    @Override
    public FlowFyuseImage recycle() {
        // This pairs with copy. Calling it more often than copy drives the count below zero; that
        // gets logged, and matches still accepts the instance.
        int count = refCount.decrementAndGet();
        if (count < 0) {
            DLog.error(TAG, "Error, reference count in FlowFyuseImage reached " + count);
        }
        return this;
    }

    @Override
    public synchronized FloatBuffer getOutput() {
        if (closed) {
            return null;
        }

        // Delegates to asFloatBuffer, which can still return null on a PDQBufferError.
        return buffer != null ? asFloatBuffer() : null;
    }

    @Override
    @Nullable
    public synchronized PDQImage getInput() {
        if (closed) {
            return null;
        }

        return image;
    }

    @Override
    public FlowFyuseImage copy() {
        // Returns this same object, not a new one. The raised count blocks reuse through matches
        // and holds back freeing in close until recycle lowers it again.
        refCount.incrementAndGet();
        return this;
    }

    /**
     * Raw file data wins over the PDQ buffer. Each call returns a new view with its own position,
     * and the raw view reads the file's little-endian order, as its header does.
     */
    @Nullable
    public synchronized FloatBuffer asFloatBuffer() {
        if (closed) {
            return null;
        }
        try {

            if (rawBuffer != null) {
                return rawBuffer.asFloatBuffer();
            } else if (buffer != null) {
                return buffer.asFloatBuffer();
            }
        } catch (PDQBuffer.PDQBufferError e) {
            return null;
        }
        return null;
    }

}
