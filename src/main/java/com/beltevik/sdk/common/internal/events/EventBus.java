package com.beltevik.sdk.common.internal.events;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's status events. Each posted event is logged; a sticky event is also kept under its key,
 * so later keyed actions update it (and post it again).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class EventBus {
    private static final String TAG = "EventBus";
    private static final EventBus INSTANCE = new EventBus();

    private final Map<String, Object> sticky = new HashMap<>();

    /** Work on the sticky event kept under a key. */
    public interface Action<T> {
        void perform(T instance);
    }

    /** An event that can be found again by its key. */
    public interface Keyed {
        String getKey();
    }

    public static EventBus instance() {
        return INSTANCE;
    }

    public static String key(String category, String id) {
        return category + ":" + id;
    }

    /** A width and height as reported: "1920x1080". */
    public static String size(int width, int height) {
        return width + "x" + height;
    }

    public void post(Object event) {
        DLog.debug(TAG, String.valueOf(event));
    }

    public void postSticky(Object event) {
        if (event instanceof Keyed) {
            synchronized (sticky) {
                sticky.put(((Keyed) event).getKey(), event);
            }
        }
        post(event);
    }

    /** Performs the action on the sticky event under key and posts it; without one, nothing happens. */
    @SuppressWarnings("unchecked")
    public <T> void post(String key, Action<T> action) {
        final Object event;
        synchronized (sticky) {
            event = sticky.get(key);
        }
        if (event == null) return;
        try {
            action.perform((T) event);
        } catch (ClassCastException e) {
            DLog.warn(TAG, "No " + key + " of that type");
            return;
        }
        post(event);
    }
}
