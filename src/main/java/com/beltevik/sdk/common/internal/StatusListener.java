/*
 * Declares callbacks for a start event and for error and info messages passed as strings.
 */
package com.beltevik.sdk.common.internal;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface StatusListener {
    void onStart();

    void onError(String error);

    void onInfo(String info);
}
