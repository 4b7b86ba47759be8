package com.beltevik.sdk.common.internal.events;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * A status message about one subject: its key (the kind of message), the uid it is about, and the
 * fields appendTo writes ("|name=value"). The EventBus keeps it as the latest under
 * EventBus.key(key, uid).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class EventMessage implements EventBus.Keyed {

    private final String key;
    @Nullable private final String uid;

    protected EventMessage(String key) {
        this(key, null);
    }

    protected EventMessage(String key, @Nullable String uid) {
        this.key = key;
        this.uid = uid;
    }

    @Override
    public String getKey() {
        return EventBus.key(key, uid);
    }

    /** Writes the message's fields. */
    public abstract void appendTo(StringBuilder sb);

    protected static void appendField(StringBuilder sb, String name, String value) {
        sb.append('|').append(name).append('=').append(value);
    }

    protected static void appendField(StringBuilder sb, String name, long value) {
        sb.append('|').append(name).append('=').append(value);
    }

    protected static void appendField(StringBuilder sb, String name, double value) {
        sb.append('|').append(name).append('=').append(value);
    }

    protected static void appendField(StringBuilder sb, String name, boolean value) {
        sb.append('|').append(name).append('=').append(value ? 1 : 0);
    }
}
