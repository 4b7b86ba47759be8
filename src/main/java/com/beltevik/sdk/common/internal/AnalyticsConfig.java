package com.beltevik.sdk.common.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

/**
 * When viewing analytics are sent, as the licence sets it ("analytics" object): flush modes (1
 * by age only, 2 by size only, else either), ages in seconds and sizes in sessions, on Wi-Fi and
 * off it; how many sessions may wait, and how many events a session needs.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class AnalyticsConfig {

    private final JSONObject values;

    public AnalyticsConfig(@Nullable JSONObject values) {
        this.values = values != null ? values : new JSONObject();
    }

    public int getFlushMode() { return values.optInt("flushMode", 0); }
    public int getFlushInterval() { return values.optInt("flushInterval", 3600); }
    public int getFlushSize() { return values.optInt("flushSize", 10); }
    public int getWifiFlushMode() { return values.optInt("wifiFlushMode", 0); }
    public int getWifiFlushInterval() { return values.optInt("wifiFlushInterval", 600); }
    public int getWifiFlushSize() { return values.optInt("wifiFlushSize", 5); }
    public int getMaxPendingSessions() { return values.optInt("maxPendingSessions", 50); }
    public int getMinEventCount() { return values.optInt("minEventCount", 1); }
}
