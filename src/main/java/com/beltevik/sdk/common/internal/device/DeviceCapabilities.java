package com.beltevik.sdk.common.internal.device;

import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Locale;

/**
 * What this device can do, from the device profile (DeviceProfiles, XiaomiProfiles) that matches
 * its manufacturer and model. A device no profile covers gets none of the profiled features.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class DeviceCapabilities {

    private static final DeviceProfile[] PROFILES = {
            DeviceProfiles.s21Family, DeviceProfiles.s20Family, DeviceProfiles.s10eFamily, DeviceProfiles.s9Family,
            DeviceProfiles.s8Family, DeviceProfiles.s7Family, DeviceProfiles.note20Family, DeviceProfiles.note10Family,
            DeviceProfiles.note9Family, DeviceProfiles.note8Family, DeviceProfiles.tabS5eFamily,
            DeviceProfiles.tabS6Family, DeviceProfiles.tabS7Family, XiaomiProfiles.xiaomiFamily,
            XiaomiProfiles.xiaomiSecondaryFamily};

    private static DeviceCapabilities instance;

    @Nullable
    private final DeviceProfile profile;

    DeviceCapabilities(String manufacturer, String model) {
        DeviceProfile found = null;
        final String lowerModel = model == null ? "" : model.toLowerCase(Locale.US);
        final String lowerManufacturer = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
        for (DeviceProfile candidate : PROFILES) {
            if (!lowerModel.isEmpty() && candidate.matches(lowerManufacturer, lowerModel)) {
                found = candidate;
                break;
            }
        }
        profile = found;
    }

    public static synchronized DeviceCapabilities getInstance() {
        if (instance == null) {
            instance = new DeviceCapabilities(Build.MANUFACTURER, Build.MODEL);
        }
        return instance;
    }

    /** HEVC recording is used only on devices whose profile says recording works. */
    public boolean isHevcSupported() {
        return profile != null && profile.supportsRecording();
    }

    /** A device runs the SDK unless its profile says recording doesn't work on it. */
    public boolean isSupported() {
        return profile == null || profile.supportsRecording();
    }

    /** Rolling shutter compensation (vislib) is used on devices whose profile has the extended features. */
    public boolean isRollingShutterCompensationEnabled() {
        return profile != null && profile.supportsExtendedFeatures();
    }

    /** The camera ids of this device when its profile lists them; none do, so null (ask the camera manager). */
    @Nullable
    public String[] getAllCameras() {
        return null;
    }

    /** Low-light mode, car detection, reverse tracking and online tracking need a profile with extended features. */
    public boolean isLowLightSupported() {
        return profile != null && profile.supportsExtendedFeatures();
    }

    public boolean supportsCarBBoxDetection() {
        return profile != null && profile.supportsExtendedFeatures();
    }

    public boolean supportsCarKeypointDetection() {
        return profile != null && profile.supportsExtendedFeatures();
    }

    public boolean supportsReverseTrackOpticalFlow() {
        return profile != null && profile.supportsExtendedFeatures();
    }

    public boolean supportsOnlineTracking() {
        return profile != null && profile.supportsExtendedFeatures();
    }

    /** Online loop closure detection during a 360 capture, like the other extended features. */
    public boolean isLoopClosureEnabled() {
        return profile != null && profile.supportsExtendedFeatures();
    }
}
