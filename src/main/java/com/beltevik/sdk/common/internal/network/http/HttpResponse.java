/*
 * Wraps an HttpURLConnection as a response. Status, headers, the raw stream and a UTF-8 text body
 * are all read lazily from that single connection, and close or release ends it. Every method
 * dereferences the connection, so withConnection or withEntry has to be called first.
 */
package com.beltevik.sdk.common.internal.network.http;

import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.network.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Represents the response associated with a request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HttpResponse implements Response<HttpURLConnection, HttpURLConnection> {
    private HttpURLConnection connection;
    private String body;
    private InputStream inputStream;

    public HttpResponse withConnection(HttpURLConnection connection) {
        return withEntry(connection, connection);
    }

    @Override
    public HttpResponse withEntry(HttpURLConnection originalEntry, HttpURLConnection transformedEntry) {
        // Only the transformed entry is kept; the original entry is dropped.
        this.connection = transformedEntry;
        return this;
    }

    @Override
    public String getHeader(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public InputStream openStream() throws IOException {
        // The first stream opened is cached, so repeated calls return the same stream and close
        // can close it.
        if (inputStream != null) return inputStream;
        return inputStream = connection.getInputStream();
    }

    @Override
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
        connection.disconnect();
    }

    @Override
    public void release() {
        close();
    }

    @Override
    public int available() throws IOException {
        // Returns the HTTP status code, not a byte count. getResponseCode sends the request first
        // if it has not gone out yet.
        return connection.getResponseCode();
    }

    @Override
    public String readText() throws IOException {
        // A non-empty cached body is returned at once. An empty cached body is not treated as
        // cached, so the stream is read again.
        if (!TextUtils.isEmpty(body)) return body;

        StringBuilder sb = new StringBuilder();
        // An error status (400 and up) is read from the error stream. Line breaks are dropped, so
        // "a\nb" becomes "ab".
        InputStream raw = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // When there is no stream, such as an error status with no body, an empty string is cached
        // and returned.
        if (raw == null) return body = "";
        try (InputStream is = new BufferedInputStream(raw)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
        }
        body = sb.toString();
        return body;
    }

    @Override
    public HttpURLConnection get() {
        return connection;
    }


    @Override
    public HttpURLConnection getBody() {
        return connection;
    }
}
