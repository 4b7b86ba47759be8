package com.beltevik.sdk.common.internal.event;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.events.EventMessage;

/**
 * A request event (share, delete) about one uid, kept on the EventBus under its key and uid; the
 * product key and user id go with its parameters.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class Event extends EventMessage {

    @Nullable public String productKey;
    @Nullable public String userId;

    protected Event(String key, @Nullable String uid) {
        super(key, uid);
    }

    protected abstract void appendParams(StringBuilder sb);

    protected static void appendParam(StringBuilder sb, String name, String value) {
        appendField(sb, name, value);
    }

    protected static void appendLongParam(StringBuilder sb, String name, long value) {
        appendField(sb, name, value);
    }

    @Override
    public void appendTo(StringBuilder sb) {
        if (productKey != null) appendParam(sb, "pk", productKey);
        if (userId != null) appendParam(sb, "uid", userId);
        appendParams(sb);
    }
}
