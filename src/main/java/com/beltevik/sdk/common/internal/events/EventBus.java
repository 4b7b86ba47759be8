package com.beltevik.sdk.common.internal.events;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.Size;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's status bus: components post status messages, and a message that has a key (Keyed)
 * is kept as the latest one under that key, so later updates (update) change it in place.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class EventBus {

    /** A change made to the message kept under a key. */
    public interface Action<T> {
        void perform(T instance);
    }

    /** A message kept under a key (see key()). */
    public interface Keyed {
        String getKey();
    }

    private static final EventBus INSTANCE = new EventBus();

    private final Map<String, Object> latest = new ConcurrentHashMap<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    /** The key of the messages of a category about one subject (e.g. "RECORDING", uid). */
    public static String key(String category, String id) {
        return category + ":" + id;
    }

    public static Size size(int width, int height) {
        return new Size(width, height);
    }

    public void post(Object message) {
        if (message instanceof Keyed) {
            latest.put(((Keyed) message).getKey(), message);
        }
    }

    /** Posts a message that stays the latest of its key until another replaces it. */
    public void postSticky(Object message) {
        post(message);
    }

    /** Applies the action to the message kept under key, if any, and posts it again. */
    @SuppressWarnings("unchecked")
    public <T> void update(String key, Action<T> action) {
        final Object message = latest.get(key);
        if (message != null) {
            action.perform((T) message);
            post(message);
        }
    }
}
