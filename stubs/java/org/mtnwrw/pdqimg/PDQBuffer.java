package org.mtnwrw.pdqimg;

import java.nio.ByteBuffer;

/** Stand-in for pdqimg's output buffer: a direct byte buffer that compression fills. */
public class PDQBuffer {
    public static class PDQBufferError extends Exception {
        public PDQBufferError(String message) {
            super(message);
        }
    }

    final ByteBuffer buffer;

    PDQBuffer(int size) {
        buffer = ByteBuffer.allocateDirect(size);
    }

    public static PDQBuffer allocateBuffer(int size) throws PDQBufferError {
        if (size <= 0) throw new PDQBufferError("Invalid buffer size " + size);
        return new PDQBuffer(size);
    }

    /** The compressed stream (position 0 up to its length) after compression. */
    public ByteBuffer getBuffer() throws PDQBufferError {
        return buffer;
    }

    public java.nio.FloatBuffer asFloatBuffer() throws PDQBufferError {
        return buffer.duplicate().asFloatBuffer();
    }

    public void release() {
    }
}
