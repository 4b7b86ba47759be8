package com.beltevik.sdk.common.internal.events;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * Where the SDK's analytics and status events go. No analytics service is set up in this app, so
 * posted events are written to the log.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class EventBus {
    private static final String TAG = "EventBus";
    private static final EventBus INSTANCE = new EventBus();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        DLog.debug(TAG, String.valueOf(event));
    }
}
