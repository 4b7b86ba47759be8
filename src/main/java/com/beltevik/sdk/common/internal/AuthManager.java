package com.beltevik.sdk.common.internal;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.beltevik.sdk.common.AuthenticationException;
import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.internal.coroutines.ApiPaths;
import com.beltevik.sdk.common.network.NetworkManager;
import com.beltevik.sdk.common.network.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's licence. checkLicense asks the licence server for this app and device; a feature or
 * component counts as enabled, or as disabled, only where the licence it grants says so. Without
 * a licence nothing is enabled and nothing is disabled.
 */
public class AuthManager {
    private static final String TAG = "AuthManager";
    private static final String PREFS = "beltevik_sdk";
    private static final AuthManager INSTANCE = new AuthManager();

    /** The granted licence, or null while none was granted. */
    private volatile JSONObject license;
    private String deviceId;

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the licence server for a licence for this app and device.
     *
     * @return whether a licence was granted
     */
    public boolean checkLicense() {
        final Map<String, String> params = new HashMap<>();
        params.put("package", FyuseSDK.getContext().getPackageName());
        params.put("device", getDeviceId());
        params.put("version", FyuseSDK.getVersion());
        try (Response response = NetworkManager.getInstance().getStack()
                .doPostRequest(ApiPaths.licenseUrl(), null, params)) {
            final int status = response.available();
            if (status / 100 != 2) {
                DLog.warn(TAG, "Licence refused (" + status + ")");
                license = null;
                return false;
            }
            license = new JSONObject(response.readText());
            return true;
        } catch (IOException | JSONException e) {
            DLog.warn(TAG, "Licence check failed", e);
            license = null;
            return false;
        }
    }

    /** Whether the licence enables the feature. */
    public boolean isFeatureEnabled(String feature) {
        final JSONObject granted = license;
        final JSONArray features = granted == null ? null : granted.optJSONArray("features");
        for (int i = 0; features != null && i < features.length(); i++) {
            if (feature.equals(features.optString(i))) return true;
        }
        return false;
    }

    /** Whether the licence disables the feature of the component. */
    public boolean isFeatureDisabled(String component, String feature) {
        final JSONObject granted = license;
        final JSONObject disabled = granted == null ? null : granted.optJSONObject("disabled");
        final JSONArray features = disabled == null ? null : disabled.optJSONArray(component);
        for (int i = 0; features != null && i < features.length(); i++) {
            if (feature.equals(features.optString(i))) return true;
        }
        return false;
    }

    /** Whether a licence was granted. */
    public boolean isInitialized() {
        return license != null;
    }

    /** Whether the licence allows viewing analytics. */
    public boolean isAnalyticsAllowed() {
        final JSONObject granted = license;
        return granted != null && granted.optBoolean("analyticsAllowed", false);
    }

    /** The licence's analytics settings (defaults without a licence). */
    public AnalyticsConfig getAnalyticsConfig() {
        final JSONObject granted = license;
        return new AnalyticsConfig(granted == null ? null : granted.optJSONObject("analytics"));
    }

    /** Throws unless a licence is held; without one it asks the licence server first. */
    public void validate() throws AuthenticationException {
        if (license == null && !checkLicense()) {
            throw new AuthenticationException("No licence for this app");
        }
    }

    /** Asks the licence server again. */
    public void refresh() {
        checkLicense();
    }

    public void authenticate() {
        checkLicense();
    }

    /** Whether there is a started SDK to ask the licence server for. */
    public boolean canAuthenticate() {
        return FyuseSDK.isInitialized();
    }

    public boolean isNotInitialized() {
        return !FyuseSDK.isInitialized();
    }

    /** The granted licence, which the SDK's server requests go out under; null without one. */
    @Nullable
    public JSONObject getCurrentSession() {
        return license;
    }

    /** The licence's access token, null without a licence. */
    @Nullable
    public String getAccessToken() {
        final JSONObject granted = license;
        return granted == null ? null : granted.optString("token", null);
    }

    /** Whether the licence switches a whole component off (lists it under "disabledComponents"). */
    public boolean isComponentDisabled(String component) {
        final JSONObject granted = license;
        final JSONArray components = granted == null ? null : granted.optJSONArray("disabledComponents");
        for (int i = 0; components != null && i < components.length(); i++) {
            if (component.equals(components.optString(i))) return true;
        }
        return false;
    }

    /** The licence owner's id, "" without a licence. */
    public String getOwnerId() {
        final JSONObject granted = license;
        return granted == null ? "" : granted.optString("owner", "");
    }

    /** This installation's id, made once and kept in the SDK's preferences. */
    public synchronized String getDeviceId() {
        if (deviceId == null) {
            final SharedPreferences prefs = FyuseSDK.getContext().getSharedPreferences(PREFS, 0);
            deviceId = prefs.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", deviceId).apply();
            }
        }
        return deviceId;
    }
}
