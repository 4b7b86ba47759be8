package com.beltevik.sdk.common.network;

import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte sink that writes to an output stream.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class OutputStreamSink implements NetworkStack.ByteSink, AutoCloseable {
    /**
     * Package-private field. The sink owns this stream and closes it in close().
     */
    OutputStream out;

    public OutputStreamSink(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes a range of bytes to the stream and flushes it.
     *
     * @param b   The bytes to write
     * @param off The offset within the byte array
     * @param len The number of bytes to write to the stream
     * @throws IOException for write errors
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // Flushing after every write pushes each chunk out at once, at the cost of one flush per
        // call.
        out.flush();
    }

    /**
     * Closes the stream.
     *
     * @throws IOException for closure errors
     */
    @Override
    public void close() throws IOException {
        // Closing the sink always closes the wrapped stream as well.
        out.close();
    }
}
