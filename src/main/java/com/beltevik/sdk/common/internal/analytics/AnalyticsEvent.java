package com.beltevik.sdk.common.internal.analytics;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * An analytics event: its type, the uid it is about, and its parameters, written as
 * "type|uid|key=value|..." by toString.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class AnalyticsEvent {

    private final String type;
    @Nullable private final String uid;

    protected AnalyticsEvent(String type, @Nullable String uid) {
        this.type = type;
        this.uid = uid;
    }

    /** High-priority events are sent without waiting for a batch. */
    public abstract boolean isHighPriority();

    protected abstract void appendParams(StringBuilder sb);

    protected void appendParam(StringBuilder sb, String key, long value) {
        sb.append('|').append(key).append('=').append(value);
    }

    protected void appendParam(StringBuilder sb, String key, String value) {
        sb.append('|').append(key).append('=').append(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type).append('|').append(uid == null ? "" : uid);
        appendParams(sb);
        return sb.toString();
    }
}
