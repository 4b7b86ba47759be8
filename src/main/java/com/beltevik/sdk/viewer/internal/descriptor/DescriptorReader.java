/*
 * Copies a whole input stream into a byte array, 8 KB at a time, until the end of the stream; an
 * empty stream gives an empty array.
 */
package com.beltevik.sdk.viewer.internal.descriptor;

import androidx.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a whole descriptor stream into memory. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DescriptorReader {

    public byte[] read(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The stream is left open; closing it is up to the caller.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
