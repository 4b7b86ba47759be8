/*
 * Wraps one HttpURLConnection so that callers of the asynchronous requests can reach it through
 * get and end it through release, which disconnects it.
 */
package com.beltevik.sdk.common.internal.network.http;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.network.Handle;

import java.net.HttpURLConnection;

/**
 * Handle implementation using a HttpURLConnection.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ConnectionHandle implements Handle<HttpURLConnection> {

    HttpURLConnection connection;

    public ConnectionHandle(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void release() {
        // A null connection turns release into a no-op.
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public HttpURLConnection get() {
        return connection;
    }
}
