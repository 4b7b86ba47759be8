/*
 * Asks the server whether an uploaded fyuse exists and reports the answer through the two-method
 * callback. A null or empty uid fails at once, without a request. Otherwise a GET goes to the
 * fyuse address, and its JSON body or transport error becomes exactly one callback call.
 */
package com.beltevik.sdk.common.util;

import androidx.annotation.Nullable;

import com.beltevik.sdk.common.FyuseSDKException;
import com.beltevik.sdk.common.internal.coroutines.ApiPaths;
import com.beltevik.sdk.common.network.Handle;
import com.beltevik.sdk.common.network.NetworkManager;
import com.beltevik.sdk.common.network.Response;
import com.beltevik.sdk.common.network.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Asks the server whether an uploaded fyuse exists.
 */
public final class UidUtil {

    private UidUtil() {
    }

    public interface ExistsCallback {
        void onExisting(String uid);

        void onNotExisting(FyuseSDKException exception);
    }

    /**
     * GETs the fyuse's address; the answer's {@code success} tells whether it exists, its
     * {@code msg} why not.
     */
    @Nullable
    public static Handle<?> existsRemoteFyuse(@Nullable final String uid, final ExistsCallback callback) {
        // Reported synchronously, before any request; the null return means the caller has no
        // handle to cancel.
        if (uid == null || uid.isEmpty()) {
            callback.onNotExisting(new FyuseSDKException("bad uid"));
            return null;
        }
        return NetworkManager.getInstance().getStack().doGetRequest(ApiPaths.fyuseUrl(uid), null,
            new ResponseCallback<Response>() {
                @Override
                public void onSuccess(Response result) throws IOException {
                    try {
                        JSONObject json = new JSONObject(result.readText());
                        // A missing or zero "success" counts as not existing; for example
                        // {"success":1} reports the uid and {"success":0} does not.
                        if (json.optInt("success") > 0) {
                            callback.onExisting(uid);
                        } else {
                            // When the answer has no "msg", the uid itself becomes the exception
                            // message.
                            callback.onNotExisting(new FyuseSDKException(json.optString("msg", uid)));
                        }
                    } catch (JSONException e) {
                        callback.onNotExisting(new FyuseSDKException(e.getMessage()));
                    } finally {
                        // The response is closed even when parsing fails or a callback throws; an
                        // IOException from readText still propagates after the close.
                        result.close();
                    }
                }

                @Override
                public void onError(IOException exception) {
                    callback.onNotExisting(new FyuseSDKException(exception.getMessage()));
                }
            });
    }
}
