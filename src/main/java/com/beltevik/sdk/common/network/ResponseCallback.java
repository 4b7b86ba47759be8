package com.beltevik.sdk.common.network;

import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * Generic callback to be used for network requests.
 *
 * @param <T> type of response
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ResponseCallback<T extends Response> {
    /**
     * onSuccess may itself throw IOException while consuming the body.
     */
    void onSuccess(T body) throws IOException;
    void onError(IOException cause);
}
