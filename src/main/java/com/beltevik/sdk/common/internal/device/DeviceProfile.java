package com.beltevik.sdk.common.internal.device;

import androidx.annotation.RestrictTo;

/**
 * What the SDK knows about a family of devices: which models it covers and what works on them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface DeviceProfile {

    /** model is lowercase. */
    boolean matches(String manufacturer, String model);

    String getManufacturer();

    String[] getModels();

    String[] getCodes();

    boolean supportsRecording();

    boolean supportsRendering();

    boolean supportsTextures();

    boolean requiresWorkaround();

    boolean prefersSoftwarePath();

    boolean supportsExtendedFeatures();

    /** Display scale corrections, null when none. */
    Double getScaleX();

    Double getScaleY();

    /** A profile that matches nothing and supports nothing, for families to override. */
    abstract class DeviceProfileBase implements DeviceProfile {
        @Override
        public boolean matches(String manufacturer, String model) {
            return false;
        }

        @Override
        public String getManufacturer() {
            return "";
        }

        @Override
        public String[] getModels() {
            return new String[0];
        }

        @Override
        public String[] getCodes() {
            return new String[0];
        }

        @Override
        public boolean supportsRecording() {
            return false;
        }

        @Override
        public boolean supportsRendering() {
            return false;
        }

        @Override
        public boolean supportsTextures() {
            return false;
        }

        @Override
        public boolean requiresWorkaround() {
            return false;
        }

        @Override
        public boolean prefersSoftwarePath() {
            return false;
        }

        @Override
        public boolean supportsExtendedFeatures() {
            return false;
        }

        @Override
        public Double getScaleX() {
            return null;
        }

        @Override
        public Double getScaleY() {
            return null;
        }
    }
}
