package com.beltevik.sdk.common.internal.events;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

/**
 * An analytics event posted to the {@link EventBus}: its key, the parameters a subclass appends
 * ({@code &prefix=value}) and, when it includes one, an extra. The bus keeps the latest event per
 * key.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class BaseEvent implements EventBus.Keyed {

    private final String key;

    protected BaseEvent() {
        this("");
    }

    protected BaseEvent(@NonNull String key) {
        this.key = key;
    }

    @NonNull
    @Override
    public String getKey() {
        return key;
    }

    /** Whether {@link #extra()} is sent with the event. */
    public boolean includesExtra() {
        return false;
    }

    /** Appends the event's own parameters with {@link #appendParam}. */
    public void appendParams(@NonNull StringBuilder builder) {
    }

    protected void appendParam(@NonNull StringBuilder builder, @NonNull String prefix, @Nullable Object value) {
        builder.append('&').append(prefix).append('=').append(value);
    }

    @Nullable
    public String extra() {
        return null;
    }

    /** The device the event happened on. */
    @VisibleForTesting
    @Nullable
    public String defaultExtra() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.VERSION.SDK_INT + ")";
    }

    /** The event as sent: its key, its parameters, then the extra if it includes one. */
    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(key);
        appendParams(builder);
        if (includesExtra()) {
            builder.append("&x=").append(extra());
        }
        return builder.toString();
    }
}
