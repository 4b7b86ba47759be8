package com.beltevik.sdk.common.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import proguard.KeepLib;

/**
 * This interface provides a simplified interface into the networking stack.
 *
 * <p>This interface is held by the NetworkManager to communicate with the server.
 *
 * @param <T> internal target type for responses
 * @param <O> internal target type for output streams
 * @param <C> handle type returned by asynchronous requests
 */
@KeepLib
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface NetworkStack<T extends Response, O extends NetworkStack.ByteSink, C extends Handle> {
    /**
     * Creates the stack. The NetworkManager calls postCreate() on the result.
     *
     * @return a NetworkStack ready to execute requests.
     */
    NetworkStack<T, O, C> create();

    /**
     * Called by the NetworkManager on the result of create().
     */
    NetworkStack<T, O, C> postCreate();

    /**
     * Executes a GET request synchronously.
     *
     * @param url     of GET request
     * @param headers a set of custom headers
     * @return the response
     */
    T doGetRequest(@NonNull String url, @Nullable Map<String, String> headers) throws IOException;

    /**
     * Executes a GET request asynchronously.
     *
     * @param url     of GET request
     * @param headers a set of custom headers
     * @return a handle to the request, or null
     */
    @Nullable
    C doGetRequest(@NonNull String url, @Nullable Map<String, String> headers, @NotNull ResponseCallback<T> callback);

    /**
     * Executes a HEAD request asynchronously.
     *
     * @param url     of HEAD request on the backend
     * @param headers a set of custom headers
     * @return a handle to the request, or null
     */
    @Nullable
    C doHeadRequest(@NonNull String url, @Nullable Map<String, String> headers,
                    @NotNull ResponseCallback<T> callback);

    /**
     * Call to upload a byte array using a simple POST request.
     *
     * @param url   of HTTP endpoint
     * @param bytes to be uploaded via POST
     * @return the response
     */
    T doPostByteArrayBody(@NonNull String url, @NonNull byte[] bytes) throws IOException;

    /**
     * Executes a multipart POST request asynchronously.
     *
     * @param url    of HTTP endpoint
     * @param parts to be uploaded via POST
     * @param callback for a future response
     * @return a handle to the request
     */
    C doMultiPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                       @NonNull UploadPart[] parts, @NotNull ResponseCallback<T> callback);

    /**
     * Executes a multipart POST request synchronously.
     *
     * @param url    of HTTP endpoint
     * @param parts to be uploaded via POST
     * @return the response
     */
    T doMultiPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                       @NonNull UploadPart[] parts) throws IOException;

    /**
     * Call to execute simple text POST request synchronously.
     *
     * @param url     of HTTP endpoint
     * @param headers a set of custom headers
     * @param params  a map of form parameters to include
     * @return the response
     */
    T doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                    @NonNull Map<String, String> params) throws IOException;

    /**
     * @param url       of HTTP endpoint
     * @param headers   a set of custom headers
     * @param params    a map of form parameters to include
     * @param callback  a handle to the response
     * @return a handle to the request, or null
     */
    @Nullable
    C doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                      @NonNull Map<String, String> params,
                                      @NotNull ResponseCallback<T> callback);

    /**
     * Synchronous form POST built from FormPart entries. Each part has a name and a value, and may
     * carry bytes. Like the other synchronous calls, it reports failure by throwing IOException
     * instead of calling back. The matching overload with a callback returns a handle C, or null.
     */
    T doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                       @NonNull FormPart[] params) throws IOException;

    /**
     * @param url       of HTTP endpoint
     * @param headers   a set of custom headers
     * @param params    a set of form parts to be included
     * @param callback  a handle to the response
     * @return a handle to the request, or null
     */
    @Nullable
    C doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                      @NonNull FormPart[] params,
                                      @NotNull ResponseCallback<T> callback);

    /**
     * Call to execute simple text POST request synchronously.
     *
     * @param url         of HTTP endpoint
     * @param headers     a set of custom headers
     * @param contentType of HTTP body
     * @param body        to use in POST call
     * @return the response
     */
    T doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                    @NonNull String contentType, @Nullable String body) throws IOException;

    /**
     * @param url         of HTTP endpoint
     * @param headers     a set of custom headers
     * @param contentType of HTTP body
     * @param body        to use in POST call
     * @param callback    a handle to the response
     * @return a handle to the request, or null
     */
    @Nullable
    C doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                      @NonNull String contentType, @Nullable String body,
                                      @NotNull ResponseCallback<T> callback);

    /**
     * Executes a POST request whose body is written through the given writer.
     *
     * @param url              of HTTP endpoint
     * @param headers          a set of custom headers
     * @param requestBody      writes the body to the sink
     * @param connectTimeoutMs connection timeout
     * @param readTimeoutMs    read timeout
     * @param pushTimeoutMs    push timeout
     * @return the response
     */
    T streamPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                        @NonNull BodyWriter<O> requestBody, int connectTimeoutMs, int readTimeoutMs,
                        long pushTimeoutMs) throws IOException;

    /**
     * Executes a PUT request whose body is written through the given writer.
     *
     * @param url              of HTTP endpoint
     * @param headers          a set of custom headers
     * @param requestBody      writes the body to the sink
     * @param connectTimeoutMs connection timeout
     * @param readTimeoutMs    read timeout
     * @param pushTimeoutMs    push timeout
     * @return the response
     */
    T streamPutRequest(@NonNull String url, @Nullable Map<String, String> headers,
                       @NonNull BodyWriter<O> requestBody, int connectTimeoutMs, int readTimeoutMs,
                       long pushTimeoutMs)
            throws IOException;

    /**
     * Generic interface to represent a NetworkStack stream to push data through.
     */
    interface ByteSink {
        /**
         * Pushes len bytes of b, starting at index off, into the request body. BodyWriter.writeTo
         * emits the body through calls to this method. The OutputStreamSink implementation flushes
         * after every call, so each chunk reaches the wrapped stream before write returns.
         */
        void write(byte[] b, int off, int len) throws IOException;

        /**
         * Ends the body stream. In OutputStreamSink this also closes the wrapped OutputStream, so
         * nothing may be written through the sink afterwards.
         */
        void close() throws IOException;
    }

    /**
     * Interface used to write body content into the NetworkStack.
     *
     * @param <O> byte sink type
     */
    interface BodyWriter<O extends ByteSink> {
        /**
         * Writes body into the sink.
         *
         * @param o sink
         * @throws IOException for write errors
         */
        void writeTo(O o) throws IOException;
    }
}
