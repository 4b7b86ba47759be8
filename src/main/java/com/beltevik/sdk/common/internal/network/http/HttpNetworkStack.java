/*
 * Sends HTTP requests over HttpURLConnection. Each request is built the same way: a connection is
 * opened through the instrumentation wrapper, then timeouts, method and headers are set, then a
 * body is written. The asynchronous variants set up the connection on the caller's thread and
 * return a ConnectionHandle over that same connection. They hand the writing, connecting and
 * callback to the NetworkManager executor. The blocking variants do the same steps inline and
 * return an HttpResponse. Every response wraps the live connection, so status, body and closing
 * are all handled later through HttpResponse. All multipart bodies share one boundary that is
 * fixed when the class loads.
 */
package com.beltevik.sdk.common.internal.network.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.network.FormPart;
import com.beltevik.sdk.common.network.NetworkManager;
import com.beltevik.sdk.common.network.NetworkStack;
import com.beltevik.sdk.common.network.OutputStreamSink;
import com.beltevik.sdk.common.network.ResponseCallback;
import com.beltevik.sdk.common.network.UploadPart;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * create and postCreate both return this same instance. No state is kept per request; only the
 * static boundary strings are shared between calls.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@Instrumented
public class HttpNetworkStack implements NetworkStack<HttpResponse, OutputStreamSink, ConnectionHandle>, Serializable {

    private static final String boundaryDashes = "--";
    /**
     * Built once from the current time when the class loads, so every multipart request from this
     * process uses the same boundary value.
     */
    private static final String boundary = "|o_O|" + System.currentTimeMillis() + "|o_O|";

    /**
     * Performs a streaming upload to the specified server.
     */
    private HttpResponse streamRequest(@NonNull String method, @NonNull String url,
                                       @Nullable Map<String, String> headers, @NonNull BodyWriter<OutputStreamSink> bodyWriter,
                                       int contentLength, int offset, long length) throws IOException {
        // Streaming uploads get five-minute connect and read timeouts, ten times the 30 seconds
        // used by the GET, POST and HEAD setups.
        final HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(new URL(url).openConnection());
        conn.setConnectTimeout(300000); // 5 minutes timeout
        conn.setReadTimeout(300000); // 5 minutes timeout
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);

        // Sends the smaller of the requested length and the bytes left after offset. For example,
        // contentLength 1000, offset 800 and length 500 give min(500, 200) = 200 bytes. The long
        // result is cast to int.
        final int size = (int) Math.min(length, contentLength - offset);
        // Fixed-length mode has to be set before getOutputStream. The body writer must then supply
        // exactly size bytes, because a fixed-length connection rejects a longer or shorter body
        // with an IOException.
        conn.setFixedLengthStreamingMode(size);
        conn.setRequestProperty("Content-Length", "" + (int) Math.min(length, contentLength - offset));

        conn.setRequestProperty("Content-Type", "application/stream");
        conn.setRequestProperty("Connection", "Keep-Alive");

        // Caller headers are applied after the defaults, so a caller's Content-Type or Connection
        // replaces the values set just above.
        applyHeaders(conn, headers);

        // getOutputStream opens the connection here, so no separate connect call follows. The sink
        // is closed as soon as the writer returns.
        try (OutputStreamSink outputStreamSink = new OutputStreamSink(new BufferedOutputStream(conn.getOutputStream()))) {
            bodyWriter.writeTo(outputStreamSink);
        }

        return new HttpResponse().withConnection(conn);
    }


    /**
     * Encodes given key value pairs to the URI encoded format to be used in POST request body.
     *
     * @param params  the parameters to store in encoded format
     * @param doEscap Run URLEncoder#encode.
     * @return data encoded in UTF-8 format as String to be embedded in POST request body
     */
    private static String encodeParams(@NonNull Map<String, String> params, boolean doEscap) {
        // Joins entries in the map's iteration order as key=value pairs separated by '&'. For
        // example, {a: "x y", b: "1"} with escaping gives "a=x+y&b=1", since URLEncoder turns a
        // space into '+'.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (doEscap) {
                try {
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    sb.append('&');
                } catch (UnsupportedEncodingException ignored) {
                }
            } else {
                sb.append(entry.getKey());
                sb.append('=');
                sb.append(entry.getValue());
                sb.append('&');
            }
        }
        // Every entry leaves a trailing '&', so only the last one is cut. An empty map leaves the
        // builder empty and returns "".
        if (sb.length() >= 1) { // remove the trailing & char
            sb.delete(sb.length() - 1, sb.length());
        }

        return sb.toString();
    }

    /**
     * helper to open a connection for a GET request
     */
    private HttpURLConnection openGetConnection(@NonNull String url, @Nullable Map<String, String> headers) throws IOException {
        // GET setup uses 30-second connect and read timeouts, no caching, no request body, and
        // follows redirects. Nothing goes over the network until connect or a response read.
        final HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(new URL(url).openConnection());
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(true);
        conn.setDoOutput(false);
        conn.setRequestMethod("GET");
        applyHeaders(conn, headers);
        return conn;
    }

    /**
     * helper to write standard form post data onto a post connection
     *
     * @return the given post connection, set up for standard form post encoding
     */
    private HttpURLConnection openFormPostConnection(@NonNull HttpURLConnection conn,
                                                     @NonNull Map<String, String> params) throws IOException {
        // Form values are always URL-escaped on this path.
        final String postData = encodeParams(params, true);
        // Headers are set before writeBody, because getOutputStream connects the request and
        // headers cannot be changed after that.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Charset", "utf-8");
        writeBody(conn, postData);
        return conn;
    }

    /**
     * helper to write a file upload using multi part encoding and data transmitter onto a post connection
     *
     * @return the given post connection, set up for multi part encoding
     */
    private HttpURLConnection openStreamingMultipartConnection(@NonNull HttpURLConnection conn,
                                                               @NonNull UploadPart[] uploadParts) throws IOException {
        // All three headers must be in place before getOutputStream below, which starts the
        // request.
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("Charset", "utf-8");

        final OutputStream out = conn.getOutputStream();
        for (UploadPart uploadPart : uploadParts) {
            // A part with no file is left out of the body entirely, with no boundary written for
            // it.
            if (uploadPart.getFile() == null) continue;
            // Each part is framed as dashes plus boundary and CRLF, its headers, a blank line, the
            // raw bytes, then CRLF. The filename comes from the file's own name, not from the part
            // name.
            out.write((boundaryDashes + boundary + "\r\n").getBytes());
            out.write(("Content-Disposition: form-data; name=\"" + uploadPart.getName() + "\"; filename=\"" + uploadPart.getFile().getName() + "\"\r\n").getBytes());
            out.write("Content-Type: application/octet-stream\r\n".getBytes());
            out.write("Content-Transfer-Encoding: binary\r\n".getBytes());
            out.write("\r\n".getBytes());


            // Not closed: that would close the connection's stream before the next part.
            uploadPart.getBody().writeTo(new OutputStreamSink(new BufferedOutputStream(conn.getOutputStream())));


            out.write("\r\n".getBytes());
        }
        // The closing delimiter is the boundary with dashes on both sides. The stream is left
        // open, and the callers' later connect is ignored because getOutputStream already
        // connected.
        out.write((boundaryDashes + boundary + boundaryDashes + "\r\n").getBytes());
        return conn;
    }

    /**
     * helper to write multi part encoded form parts onto a post connection
     *
     * @return the given post connection, set up for multi part encoding
     */
    private HttpURLConnection openMultipartConnection(@NonNull HttpURLConnection conn,
                                                      @NonNull FormPart[] formParts) throws IOException {
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("Charset", "utf-8");

        final OutputStream out = conn.getOutputStream();
        // A part with bytes goes out as a binary file part whose filename is its value. A part
        // without bytes goes out as a plain text field whose value becomes the content.
        for (FormPart formData : formParts) {
            if (formData.getBytes() != null) {
                out.write((boundaryDashes + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(("Content-Disposition: form-data; name=\"" + formData.getName() + "\"; filename=\"" + formData.getValue() + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                out.write("Content-Type: application/octet-stream\r\n".getBytes(StandardCharsets.UTF_8));
                out.write("Content-Transfer-Encoding: binary\r\n".getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                out.write(formData.getBytes());
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            } else {
                // Text fields put Content-Type ahead of Content-Disposition, while file parts
                // above use the opposite order.
                out.write((boundaryDashes + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write("Content-Type: text/plain\r\n".getBytes(StandardCharsets.UTF_8));
                out.write(("Content-Disposition: form-data; name=\"" + formData.getName() + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(("\r\n" + formData.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        out.write((boundaryDashes + boundary + boundaryDashes + "\r\n").getBytes(StandardCharsets.UTF_8));
        return conn;
    }

    /**
     * Writes the whole string as UTF-8, then closes the connection's output stream, which ends the
     * request body. Used for url-encoded form posts.
     */
    private void writeBody(HttpURLConnection conn, String body) throws IOException {
        //write outputbuffer
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /**
     * Null headers are skipped. Each entry replaces any value already set under that name.
     */
    private static void applyHeaders(HttpURLConnection conn, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Shared POST setup with 30-second timeouts, no caching, and both input and output enabled.
     * Whatever writes the body next must set its own headers before it opens the output stream.
     */
    private HttpURLConnection openPostConnection(@NonNull String url, @Nullable Map<String, String> headers) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(new URL(url).openConnection());
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        applyHeaders(conn, headers);
        return conn;
    }

    /**
     * Compresses the body and marks it with the gzip Content-Encoding.
     */
    private void writeGzipBody(HttpURLConnection conn, String body) throws IOException {
        // Set before getOutputStream below, because that call starts the request and freezes the
        // headers.
        conn.setRequestProperty("Content-Encoding", "gzip");
        //write output buffer
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(conn.getOutputStream())) {
            gzipOutputStream.write(body.getBytes(StandardCharsets.UTF_8));
            gzipOutputStream.flush();
        }
    }


    @Override
    public NetworkStack<HttpResponse, OutputStreamSink, ConnectionHandle> create() {
        return this;
    }

    @Override
    public NetworkStack<HttpResponse, OutputStreamSink, ConnectionHandle> postCreate() {
        return this;
    }


    @Override
    @Nullable
    public ConnectionHandle doGetRequest(@NonNull String url, @Nullable Map<String, String> headers, @NotNull ResponseCallback<HttpResponse> callback) {
        // Opening and configuring happen on the caller's thread. A malformed URL or a failed open
        // calls onError right here, synchronously, and returns null.
        try {
            final HttpURLConnection conn = openGetConnection(url, headers);
            // connect and the callback run on NetworkManager's executor, not on the caller's
            // thread.
            NetworkManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        conn.connect();
                        // onSuccess receives a response over the connected connection; its status
                        // and body are read later from that response.
                        callback.onSuccess(new HttpResponse().withConnection(conn));
                    } catch (IOException e) {
                        // The connection is disconnected before onError, so an error never comes
                        // with a live connection.
                        conn.disconnect();
                        callback.onError(e);
                    }
                }
            });

            // The handle wraps the same connection the task uses, so release disconnects it
            // whether or not the task has already run.
            return new ConnectionHandle(conn);
        } catch (IOException e) {
            callback.onError(e);
        }
        return null;
    }

    @Override
    @Nullable
    public ConnectionHandle doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                          @NonNull String body, @Nullable String mimeType, @NotNull ResponseCallback<HttpResponse> callback) {
        try {
            final HttpURLConnection conn = openPostConnection(url, headers);
            // Set after applyHeaders, so mimeType replaces any Content-Type among the caller
            // headers. It is set on this thread, before the task writes the body.
            conn.setRequestProperty("Content-Type", mimeType);

            NetworkManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The body is always gzip-compressed on this path and sent with
                        // Content-Encoding gzip, whatever mimeType says.
                        writeGzipBody(conn, body);
                        conn.connect();
                        callback.onSuccess(new HttpResponse().withConnection(conn));
                    } catch (IOException e) {
                        conn.disconnect();
                        callback.onError(e);
                    }
                }
            });
            return new ConnectionHandle(conn);
        } catch (IOException e) {
            callback.onError(e);
        }
        return null;
    }

    @Override
    @Nullable
    public ConnectionHandle doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                          @NonNull Map<String, String> params, @NotNull ResponseCallback<HttpResponse> callback) {
        try {
            // Only the connection is opened here; encoding and writing the form wait for the
            // executor task.
            final HttpURLConnection postConnection = openPostConnection(url, headers);

            NetworkManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The form body is built and sent inside the task, so encoding and write
                        // errors also reach onError. It goes out on the handle's connection.
                        final HttpURLConnection conn = openFormPostConnection(postConnection, params);
                        conn.connect();
                        callback.onSuccess(new HttpResponse().withConnection(conn));
                    } catch (IOException e) {
                        // postConnection and conn are the same object, so this drops whatever part
                        // of the form was already written.
                        postConnection.disconnect();
                        callback.onError(e);
                    }
                }
            });
            return new ConnectionHandle(postConnection);
        } catch (IOException e) {
            callback.onError(e);
        }
        return null;
    }

    @Override
    public ConnectionHandle doMultiPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                               @NonNull UploadPart[] uploadParts, @NotNull ResponseCallback<HttpResponse> callback) {
        try {
            // Setup happens on the caller's thread; the multipart body is streamed only inside the
            // executor task.
            final HttpURLConnection postConnection = openPostConnection(url, headers);

            NetworkManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Parts are written inside the task, so an IOException while streaming
                        // them reaches onError. They go out on the handle's connection.
                        final HttpURLConnection conn = openStreamingMultipartConnection(postConnection, uploadParts);
                        conn.connect();
                        callback.onSuccess(new HttpResponse().withConnection(conn));
                    } catch (IOException e) {
                        // Disconnects the handle's connection even if some parts were already
                        // streamed.
                        postConnection.disconnect();
                        callback.onError(e);
                    }

                }
            });
            return new ConnectionHandle(postConnection);
        } catch (IOException e) {
            callback.onError(e);
        }

        return null;
    }

    @Override
    @Nullable
    public ConnectionHandle doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                          @NonNull FormPart[] multiPart, @NotNull ResponseCallback<HttpResponse> callback) {
        try {
            // Only setup happens here; the multipart form parts are written later by the executor
            // task.
            final HttpURLConnection postConnection = openPostConnection(url, headers);
            NetworkManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Form parts are written inside the task, so write errors reach onError.
                        // They go out on the handle's connection.
                        final HttpURLConnection conn = openMultipartConnection(postConnection, multiPart);
                        conn.connect();
                        callback.onSuccess(new HttpResponse().withConnection(conn));
                    } catch (IOException e) {
                        // Same connection as the handle's, so a failed write leaves no open
                        // connection behind.
                        postConnection.disconnect();
                        callback.onError(e);
                    }
                }
            });
            return new ConnectionHandle(postConnection);
        } catch (IOException e) {
            callback.onError(e);
        }

        return null;
    }

    @Override
    public HttpResponse streamPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                          @NonNull BodyWriter<OutputStreamSink> bodyWriter, int contentLength, int offset, long size) throws IOException {
        // POST form of streamRequest; contentLength, offset and size decide how many bytes are
        // sent.
        return streamRequest("POST", url, headers, bodyWriter, contentLength, offset, size);
    }

    @Override
    public HttpResponse doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                      @NonNull String body, @Nullable String mimeType) throws IOException {
        // Blocking counterpart of the gzip post: same setup and compressed body, but an
        // IOException propagates to the caller instead of reaching a callback.
        final HttpURLConnection conn = openPostConnection(url, headers);
        conn.setRequestProperty("Content-Type", mimeType);
        writeGzipBody(conn, body);
        // Writing the body already opened the connection, so this connect call is ignored.
        conn.connect();

        return new HttpResponse().withConnection(conn);
    }

    @Override
    public HttpResponse doPostByteArrayBody(@NonNull String url, @NonNull byte[] body) throws IOException {
        // Raw byte upload with five-minute timeouts. No headers are applied, so neither a
        // Content-Type nor caller headers are sent.
        final HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(new URL(url).openConnection());
        conn.setConnectTimeout(300000); // 5 minutes timeout
        conn.setReadTimeout(300000); // 5 minutes timeout
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");

        // No streaming mode is set, so HttpURLConnection buffers the whole array to work out the
        // body length before sending.
        try (OutputStreamSink outputStreamSink = new OutputStreamSink(new BufferedOutputStream(conn.getOutputStream()))) {
            outputStreamSink.write(body, 0, body.length);
        }

        return new HttpResponse().withConnection(conn);
    }

    @Override
    @Nullable
    public ConnectionHandle doHeadRequest(@NonNull String url, @Nullable Map<String, String> headers, @NotNull ResponseCallback<HttpResponse> callback) {
        try {
            // Same setup as openGetConnection apart from the HEAD method, so the response has
            // status and headers but no body.
            final HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(new URL(url).openConnection());
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            // Input stays on: the status is read from the response, which doInput=false forbids.
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setDoOutput(false);
            conn.setRequestMethod("HEAD");
            applyHeaders(conn, headers);

            NetworkManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        conn.connect();
                        callback.onSuccess(new HttpResponse().withConnection(conn));
                    } catch (IOException e) {
                        conn.disconnect();
                        callback.onError(e);
                    }
                }
            });

            return new ConnectionHandle(conn);
        } catch (IOException e) {
            callback.onError(e);
        }
        return null;
    }

    @Override
    public HttpResponse streamPutRequest(@NonNull String url, @Nullable Map<String, String> headers, @NonNull BodyWriter<OutputStreamSink> bodyWriter, int contentLength, int offset, long size) throws IOException {
        // PUT form of streamRequest, with the same length rules as the POST variant.
        return streamRequest("PUT", url, headers, bodyWriter, contentLength, offset, size);
    }

    @Override
    public HttpResponse doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                      @NonNull Map<String, String> params) throws IOException {
        // Blocking form post: the form is encoded and written before connect, and any IOException
        // reaches the caller.
        final HttpURLConnection conn = openFormPostConnection(openPostConnection(url, headers), params);
        conn.connect();
        return new HttpResponse().withConnection(conn);
    }

    @Override
    public HttpResponse doMultiPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                           @NonNull UploadPart[] uploadParts) throws IOException {
        // Blocking streaming multipart; parts without a file are skipped, as in the asynchronous
        // variant.
        final HttpURLConnection conn = openStreamingMultipartConnection(openPostConnection(url, headers), uploadParts);
        conn.connect();
        return new HttpResponse().withConnection(conn);
    }

    @Override
    public HttpResponse doPostRequest(@NonNull String url, @Nullable Map<String, String> headers,
                                      @NonNull FormPart[] multiPart) throws IOException {
        // Blocking multipart form post; file and text parts are framed exactly as in the
        // asynchronous variant.
        final HttpURLConnection conn = openMultipartConnection(openPostConnection(url, headers), multiPart);
        conn.connect();
        return new HttpResponse().withConnection(conn);
    }

    @Override
    public HttpResponse doGetRequest(@NonNull String url, @Nullable Map<String, String> headers) throws IOException {
        // Blocking GET: connect sends the request, and the returned HttpResponse reads status and
        // body from this connection.
        final HttpURLConnection conn = openGetConnection(url, headers);
        conn.connect();
        return new HttpResponse().withConnection(conn);
    }
}
