/*
 * Supplies fixed capability profiles for groups of Samsung phones and tablets, each exposed as one
 * shared static instance. Every profile's matches passes its own getModels list to matchesDevice,
 * so recognising a device is purely string comparison of the reported manufacturer and model
 * against model numbers. The S-series classes form an inheritance chain (S21 from S20 from S10e
 * from S8, and S9 from S8) in which only the model list changes, plus two extra flags in S9, so a
 * capability changed in S8Profile changes all of them. Any flag a profile doesn't override keeps
 * the DeviceProfileBase answer.
 */
package com.beltevik.sdk.common.internal.device;

import androidx.annotation.RestrictTo;

import java.util.Locale;

/**
 * A collection of profiles for various Samsung Galaxy devices.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DeviceProfiles {

    /**
     * Created once at class load and shared by all callers; none of the profile classes here
     * declares a field, so each answer comes only from an overridden or inherited method.
     */
    public static final DeviceProfile s21Family = new S21Profile();
    public static final DeviceProfile s20Family = new S20Profile();
    public static final DeviceProfile s10eFamily = new S10eProfile();
    public static final DeviceProfile s9Family = new S9Profile();
    public static final DeviceProfile s8Family = new S8Profile();
    public static final DeviceProfile s7Family = new S7Profile();

    public static final DeviceProfile note20Family = new Note20Profile();
    public static final DeviceProfile note10Family = new Note10Profile();
    public static final DeviceProfile note9Family = new Note9Profile();
    public static final DeviceProfile note8Family = new Note8Profile();

    public static final DeviceProfile tabS5eFamily = new TabS5eProfile();
    public static final DeviceProfile tabS6Family = new TabS6Profile();
    public static final DeviceProfile tabS7Family = new TabS7Profile();

    /**
     * Returns true when any listed model number matches the reported device by either of two
     * string tests. Entries are lowercased with Locale.US but model is used as given, so an
     * all-uppercase model such as SM-G991B passes neither test; matching relies on a lowercased
     * model.
     */
    private static boolean matchesDevice(String manufacturer, String model, String[] models) {
        // Stops at the first entry that passes either test; an empty list, or no hit, falls
        // through to false.
        for (String supportedModel : models) {
            // Suffix test, applied whatever the manufacturer: the reported model may be a tail of
            // the entry, e.g. model g930 passes because sm-g930 ends with it, and an exact
            // lowercase match such as sc-03j passes too.
            if (supportedModel.toLowerCase(Locale.US).endsWith(model)) {
                return true;
            }
            // Contains test, only when manufacturer is exactly lowercase samsung, compared
            // case-sensitively and without using getManufacturer, which returns Samsung. The model
            // must contain the entry, so sm-n986b passes through sm-n986 and variant suffixes need
            // no separate entries.
            if ("samsung".equals(manufacturer) && model.contains(supportedModel.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** Base profile for the Galaxy Tab S7 family. */
    private static class TabS7Profile extends DeviceProfile.DeviceProfileBase {
        /**
         * Same delegation as every profile here; getModels is called on each match, so the array
         * is rebuilt per call.
         */
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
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
            // A new array is built on every call, so a caller changing the returned array cannot
            // affect later matching.
            return new String[]{
                    "SM-T870",
                    "SM-T875",
                    "SM-T876",
                    "SM-T970",
                    "SM-T976",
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
            // Capitalised, unlike the samsung literal matchesDevice compares against, so this
            // value takes no part in matching.
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy Tab S6 family. */
    private static class TabS6Profile extends DeviceProfile.DeviceProfileBase {
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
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
            // With the contains test, a samsung device reporting sm-t865n would also match through
            // the sm-t865 entry.
            return new String[]{
                    "SM-T860",
                    "SM-T865",
                    "SM-T866",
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
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy Tab S5e family. */
    private static class TabS5eProfile extends DeviceProfile.DeviceProfileBase {
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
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
                    "SM-T720",
                    "SM-T725",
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
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy Note 20 family. */
    private static class Note20Profile extends DeviceProfile.DeviceProfileBase {
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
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
                    "SM-N980",
                    "SM-N981",
                    "SM-N985",
                    "SM-N986",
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
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy Note 10 family. */
    private static class Note10Profile extends DeviceProfile.DeviceProfileBase {
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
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
                    "SM-N970",
                    "SM-N975",
                    "SM-N976",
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
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy Note 9 family. */
    private static class Note9Profile extends DeviceProfile.DeviceProfileBase {
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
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
            // One entry covers regional variants through the contains test, e.g. sm-n960f or
            // sm-n960u reported with manufacturer samsung.
            return new String[]{
                    "SM-N960",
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
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy Note 8 family. */
    private static class Note8Profile extends DeviceProfile.DeviceProfileBase {
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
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
                    "SM-N950",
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
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy S7 family. */
    private static class S7Profile extends DeviceProfile.DeviceProfileBase {
        /**
         * S7Profile overrides neither supportsRecording nor requiresWorkaround, while every other
         * profile here sets or inherits true for both, so these two answers come from
         * DeviceProfileBase.
         */
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
        }

        @Override
        public boolean supportsRendering() {
            return true;
        }

        @Override
        public String[] getModels() {
            return new String[]{
                    "SM-G930",
                    "SM-G935",
                    "SM-SC-02H",
                    "SM-SCV33",
            };
        }

        @Override
        public boolean supportsTextures() {
            // The only profile here reporting no texture support; the S8-derived profiles inherit
            // true.
            return false;
        }

        /**
         * Only S7Profile overrides the scale pair; every other profile keeps the DeviceProfileBase
         * values.
         */
        @Override
        public Double getScaleX() {
            return 0.012;
        }

        @Override
        public Double getScaleY() {
            return 1.128;
        }

        @Override
        public String getManufacturer() {
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy S8 family. */
    private static class S8Profile extends DeviceProfile.DeviceProfileBase {
        /**
         * Inherited unchanged by S9, S10e, S20 and S21; because getModels is a virtual call, each
         * of those matches only against its own list, not against this one.
         */
        @Override
        public boolean matches(String manufacturer, String model) {
            return matchesDevice(manufacturer, model, getModels());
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
            // Two entries lack the SM- prefix: SC-03J, and G955F, which through the contains test
            // also matches inside sm-g955f and so overlaps the SM-G955 entry.
            return new String[]{
                    "SM-G950",
                    "SC-03J",
                    "G955F",
                    "SM-G955",
                    "SM-G892"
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
            return "Samsung";
        }
    }

    /** Base profile for the Galaxy S9 family. */
    private static class S9Profile extends S8Profile {
        /**
         * S9 changes only these two flags and its model list; recording, rendering, textures and
         * the workaround flag come from S8Profile.
         */
        @Override
        public boolean prefersSoftwarePath() {
            return false;
        }

        @Override
        public String[] getModels() {
            return new String[]{
                    "SM-G960",
                    "SM-G965",
            };
        }

        @Override
        public boolean supportsExtendedFeatures() {
            return false;
        }
    }

    /** Base profile for the Galaxy S10e family. */
    private static class S10eProfile extends S8Profile {
        /**
         * Only the model list differs from S8Profile; S20 and S21 inherit every other answer
         * through this class.
         */
        @Override
        public String[] getModels() {
            return new String[]{
                    "SM-G970",
                    "SM-G973",
                    "SM-G975",
                    "SM-G977"
            };
        }
    }

    /** Base profile for the Galaxy S20 family. */
    private static class S20Profile extends S10eProfile {
        @Override
        public String[] getModels() {
            // Mixes SM-G98x with SM-G78x numbers, so both series get this profile's answers.
            return new String[]{
                    "SM-G980",
                    "SM-G981",
                    "SM-G985",
                    "SM-G986",
                    "SM-G988",
                    "SM-G780",
                    "SM-G781",
            };
        }
    }

    /** Base profile for the Galaxy S21 family. */
    private static class S21Profile extends S20Profile {
        @Override
        public String[] getModels() {
            // Last link of the chain; its flags are S8Profile's, reached through S20Profile and
            // S10eProfile.
            return new String[]{
                    "SM-G990",
                    "SM-G991",
                    "SM-G996",
                    "SM-G998",
            };
        }
    }

}
