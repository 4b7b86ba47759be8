package com.beltevik.sdk.common.network;

import androidx.annotation.RestrictTo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common interface over network responses.
 *
 * @param <T> internal type for response body
 * @param <C> internal handle type
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface Response<C, T> extends Closeable, Handle<C> {
    /**
     * Convenience method to wrap a handle and an entry into the response.
     *
     * @param handle handle issued with the request
     * @return the response
     */
    Response<C, T> withEntry(C handle, T entry);

    /**
     * Unlike getHeader and getBody, this can throw IOException.
     */
    int available() throws IOException;

    /**
     * Returns the value of the named header.
     *
     * @return header value
     */
    String getHeader(String name);

    /**
     * Returns the response body.
     *
     * @return body
     */
    T getBody();

    /**
     * Makes the response body available as input stream.
     *
     * @return input stream
     */
    InputStream openStream() throws IOException;

    /**
     * Shortcut to retrieving full response.
     *
     * @return string body
     * @throws IOException for read errors
     */
    String readText() throws IOException;

    /**
     * Narrows Closeable.close() so that it throws no checked IOException. Callers can close a
     * response without a try/catch, including in try-with-resources.
     */
    @Override
    void close();
}
