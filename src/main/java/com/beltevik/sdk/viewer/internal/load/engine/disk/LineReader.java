/*
 * Splits a byte stream into text lines ended by LF, dropping an optional CR before the LF, and
 * reads through a fixed byte buffer. readLine first scans the buffered bytes for LF. When a line
 * runs past the buffer, it copies chunks into a growing byte stream and refills until an LF
 * appears. readLine and close both lock on the wrapped stream, and after close every read fails
 * with an IOException. Only UTF-8 is accepted.
 */
package com.beltevik.sdk.viewer.internal.load.engine.disk;

import androidx.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads LF or CR LF terminated lines from a buffered stream.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class LineReader implements Closeable {

    private final InputStream stream;
    private final Charset charset;
    private static final byte CR = '\r';
    private static final byte LF = '\n';
    /**
     * pos is the next unread byte and end is the count of valid bytes, so pos >= end means the
     * buffer is drained; end becomes -1 once a refill during a long line reaches end of stream.
     */
    private byte[] buffer;
    private int pos;
    private int end;

    public LineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    public LineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            // Throwing null raises a NullPointerException.
            throw null;
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        if (!(charset.equals(Charsets2.UTF_8))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }
        this.stream = in;
        this.charset = charset;
        buffer = new byte[capacity];
    }

    /**
     * Overwrites the whole buffer, so callers must consume or copy the bytes from pos to end
     * first. End of stream surfaces as EOFException, which means a last line with no LF is never
     * returned.
     */
    private void fillBuffer() throws IOException {
        int result = stream.read(buffer, 0, buffer.length);
        if (result == -1) {
            throw new EOFException();
        }
        pos = 0;
        end = result;
    }

    @Override
    public void close() throws IOException {
        synchronized (stream) {
            if (buffer != null) {
                buffer = null;
                stream.close();
            }
        }
    }

    public boolean isEof() {
        return end == -1;
    }

    public String readLine() throws IOException {
        synchronized (stream) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }
            if (pos >= end) {
                fillBuffer();
            }
            for (int i = pos; i != end; ++i) {
                if (buffer[i] == LF) {
                    // Example: for bytes "ab\r\n", the LF is at 3 and byte 2 is CR, so lineEnd is
                    // 2, the result is "ab" and pos becomes 4. The i != pos guard stops the CR
                    // check from reading before pos; a CR left at the end of an earlier chunk is
                    // stripped by toString below instead.
                    int lineEnd = (i != pos && buffer[i - 1] == CR) ? i - 1 : i;
                    String res = new String(buffer, pos, lineEnd - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    // Strips one trailing CR, which covers a CR that was the last byte of one
                    // chunk when its LF came at the start of the next refill.
                    int length = (count > 0 && buf[count - 1] == CR) ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };
            while (true) {
                out.write(buffer, pos, end - pos);
                // Set before refilling so that isEof reports true if the stream ends here and
                // EOFException escapes; the partial line already copied is dropped.
                end = -1;
                fillBuffer();
                for (int i = pos; i != end; ++i) {
                    if (buffer[i] == LF) {
                        if (i != pos) {
                            out.write(buffer, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }
}
