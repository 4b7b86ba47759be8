/*
 * Supplies two Xiaomi device profiles as shared static instances. Matching first requires the
 * reported manufacturer to equal the profile's getManufacturer value ignoring case, then requires
 * a listed model to end with the reported model. The secondary profile inherits matching and every
 * capability flag, replacing only its codes and model lists.
 */
package com.beltevik.sdk.common.internal.device;

import androidx.annotation.RestrictTo;

/**
 * A collection of profiles for various Xiaomi devices.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class XiaomiProfiles {

    public static final DeviceProfile xiaomiFamily = new XiaomiProfile();

    public static final DeviceProfile xiaomiSecondaryFamily = new XiaomiSecondaryProfile();

    /**
     * Unlike the Samsung matcher there is no contains test: manufacturer xiaomi passes the
     * case-insensitive check, and model mi 9 passes because the lowercased entry mi 9 ends with
     * it, while mi 9 se would not. Entries are lowercased in the default locale and model is not,
     * so an all-uppercase model matches nothing.
     */
    private static boolean matchesDevice(String manufacturer, String manufacturerCode, String model,
                                         String[] supportedModels) {
        if (!manufacturer.equalsIgnoreCase(manufacturerCode)) {
            return false;
        }
        for (String supportedModel : supportedModels) {
            if (supportedModel.toLowerCase().endsWith(model)) {
                return true;
            }
        }
        return false;
    }

    /** Base profile for Xiaomi devices. */
    private static class XiaomiProfile extends DeviceProfile.DeviceProfileBase {
        @Override
        public boolean matches(String manufacturer, String model) {
            // getManufacturer is a virtual call, so the secondary profile inherits Xiaomi as its
            // required manufacturer.
            return matchesDevice(manufacturer, getManufacturer(), model, getModels());
        }

        @Override
        public String[] getCodes() {
            return new String[]{
                    "0", "1", "20", "21", "60", "61", "62", "63", "100", "101", "120"
            };
        }

        @Override
        public boolean supportsRecording() {
            return true;
        }

        @Override
        public boolean supportsRendering() {
            return true;
        }

        @Override
        public String[] getModels() {
            return new String[]{
                    "MI 9"
            };
        }

        @Override
        public boolean supportsTextures() {
            return true;
        }

        @Override
        public boolean requiresWorkaround() {
            return true;
        }

        @Override
        public String getManufacturer() {
            return "Xiaomi";
        }
    }

    /**
     * Differs from XiaomiProfile only in getCodes and getModels.
     */
    private static class XiaomiSecondaryProfile extends XiaomiProfile {

        @Override
        public String[] getCodes() {
            return new String[]{
                    "0", "1", "3", "4", "5", "6", "7"
            };
        }

        @Override
        public String[] getModels() {
            // Mixed-case entries such as Apollo Pro are lowercased before comparison, so the
            // reported model must be apollo pro or a tail of it.
            return new String[]{
                    "M2007J3SG",
                    "M2007J3SY",
                    "Apollo Pro",
                    "MZB07ZDIN",
                    "MZB07Z7IN",
            };
        }
    }

}
