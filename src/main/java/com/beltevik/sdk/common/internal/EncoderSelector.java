package com.beltevik.sdk.common.internal;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

/**
 * Utility that helps to choose between different encoders and pick the config that suits the parameters one prefers best.
 * Candidates are tried in a fixed order of priority: HEVC (if supported), AVC high profile, AVC main profile and
 * finally AVC baseline profile.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class EncoderSelector {
    private static final String LOG_TAG = "HAL";

    /**
     * Default frame-rate, will be used if none is provided
     */
    @SuppressWarnings("WeakerAccess")
    public static final float DEFAULT_FRAME_RATE = 15.0f;

    /**
     * Adaptive AVC bitrate is width * factor * height * frameRate, cast to int. For 1280x720 at 15
     * fps that is 1280 * 0.45 * 720 * 15 = 6,220,800 bit/s.
     */
    public static final float AVC_BITRATE_FACTOR = 0.45f;

    /**
     * HEVC uses the same formula with a lower factor. 1280x720 at 15 fps gives 1280 * 0.35 * 720 *
     * 15 = 4,838,400 bit/s.
     */
    public static final float HEVC_BITRATE_FACTOR = 0.35f;

    /**
     * Only static members; no instances.
     */
    private EncoderSelector() {

    }

    private static final String MIME_AVC = "video/avc";

    /*
     * Get the GL version use by the device, caches the value once it has been found the first time
     */
    private static int glVersion = -1;

    /**
     * Guards the one-time computation of avcSupported and codecChecked in isAvcSupported.
     * queryGlVersion locks on the class, not on this object.
     */
    private static final Object lock = new Object();

    /**
     * Select the encoder to use and the appropariate parameters for encoder.
     * uses the {@link #DEFAULT_FRAME_RATE} and an adaptive bitrate.
     *
     * @param width  transcode to this width.
     * @param height transcode to this height.
     * @return see {@link EncoderProfile}
     */
    @NonNull
    public static EncoderProfile selectEncoderProfile(int width, int height) {
        // Two nulls bind to the (Integer, Integer) overload, because null cannot become the float
        // frame-rate. This path therefore tries HEVC first, with both bitrates adaptive.
        return selectEncoderProfile(width, height, null, null);
    }


    /**
     * Select AVC encoder to use and the appropariate parameters for encoder.
     * uses the {@link #DEFAULT_FRAME_RATE}.
     *
     * @param width   transcode to this width.
     * @param height  transcode to this height.
     * @param bitrate desired bitrate, adaptive if NULL.
     * @return see {@link EncoderProfile}
     */
    @NonNull
    public static EncoderProfile selectEncoderProfile(int width, int height, @Nullable Integer bitrate) {
        // Goes straight to the AVC baseline lookup. HEVC, high and main profiles are never tried
        // from here.
        return selectEncoderProfile(width, height, bitrate, DEFAULT_FRAME_RATE);
    }


    /**
     * Select AVC encoder to use and the appropariate parameters for encoder.
     *
     * @param width     transcode to this width.
     * @param height    transcode to this height.
     * @param bitrate   desired bitrate, adaptive if NULL.
     * @param frameRate desired frame-rate.
     * @return see {@link EncoderProfile}
     */
    @NonNull
    public static EncoderProfile selectEncoderProfile(final int width, final int height, @Nullable final Integer bitrate,
                                                      final float frameRate) {
        // Baseline profile at level 4.1 or higher is the last resort on every selection path.
        EncoderProfile profile = findAvcProfile(width, height, bitrate, frameRate);
        if (profile == null) {
            DLog.error(LOG_TAG, "Could not identify a compatible encoder profile for this phone: " + width + "x" + height);
            // A failed lookup throws instead of returning null, so the @NonNull result always
            // holds a profile.
            throw new IllegalStateException("Could not identify a compatible encoder profile for this phone");
        }
        return profile;
    }

    /**
     * Select the encoder profile, HEVC is preferred when the device supports it, otherwise AVC.
     * uses the default frame-rate.
     *
     * @param width       transcode to this width.
     * @param height      transcode to this height.
     * @param bitrate     desired bitrate, adaptive if NULL.
     * @param hevcBitrate desired bitrate for HEVC encoding, adaptive if NULL.
     * @return see {@link EncoderProfile}
     */
    @NonNull
    public static EncoderProfile selectEncoderProfile(int width, int height, @Nullable Integer bitrate,
                                                      @Nullable Integer hevcBitrate) {
        return selectEncoderProfile(width, height, bitrate, hevcBitrate, DEFAULT_FRAME_RATE);
    }

    /**
     * Select the encoder profile, HEVC is preferred when the device supports it, otherwise AVC.
     *
     * @param width       transcode to this width.
     * @param height      transcode to this height.
     * @param bitrate     desired bitrate, adaptive if NULL.
     * @param hevcBitrate desired bitrate for HEVC encoding, adaptive if NULL.
     * @param frameRate   desired frame-rate.
     * @return see {@link EncoderProfile}
     */
    @NonNull
    public static EncoderProfile selectEncoderProfile(final int width, final int height, @Nullable final Integer bitrate,
                                                      @Nullable final Integer hevcBitrate, final float frameRate) {

        // Queried once and shared by every candidate search below.
        final MediaCodecInfo[] mediaCodecInfos = listCodecs();

        EncoderProfile profile;

        // try HEVC first when the device supports it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && com.beltevik.sdk.common.internal.device.DeviceCapabilities.getInstance().isHevcSupported()) {
            // Despite its name this holds an absolute bitrate. The float-to-int cast truncates,
            // and for very large frames it clamps at Integer.MAX_VALUE instead of overflowing.
            int hevcBitrateFactor = (hevcBitrate != null) ? hevcBitrate : (int) (width * HEVC_BITRATE_FACTOR * height * frameRate);
            profile = findProfileInCodecs(mediaCodecInfos, "video/hevc", MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41, width, height, hevcBitrateFactor, frameRate);
            if (profile != null) {
                return profile;
            } // else if we could not find anything fall back to the older H264 mechanism.
        }

        // An explicit bitrate wins. The value computed here also feeds the baseline fallback, so
        // all AVC attempts use the same bitrate. hevcBitrate never reaches AVC.
        int bitrateFactor = (bitrate != null) ? bitrate : (int) (width * AVC_BITRATE_FACTOR * height * frameRate);

        // if the device has a high profile AVC encoder then this is good
        profile = findProfileInCodecs(mediaCodecInfos, MIME_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel42, width, height, bitrateFactor, frameRate);
        if (profile != null) {
            return profile;
        }

        // now lets try the main profile
        profile = findProfileInCodecs(mediaCodecInfos, MIME_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
            MediaCodecInfo.CodecProfileLevel.AVCLevel41, width, height, bitrateFactor, frameRate);
        // If main also fails, the baseline lookup follows, and it throws IllegalStateException
        // rather than returning null.
        if (profile != null) {
            return profile;
        }

        // finally get the profile that is required
        return selectEncoderProfile(width, height, bitrateFactor, frameRate);
    }

    /**
     * Look at all the codecs and find one that supports the given profile at the given level or higher.
     * If several codecs match, the last one in the list is used.
     */
    @Nullable
    private static EncoderProfile findProfileInCodecs(@NonNull MediaCodecInfo[] mediaCodecInfos, @NonNull String mimeType, int avcProfile, int avcLevel,
                                                      int width, int height, int bitrate, float frameRate) {

        // store the codec, its capabilities and profile level if and only if it supports all we want.
        MediaCodecInfo selectedCodecInfo = null;
        MediaCodecInfo.CodecCapabilities selectedCodecCapabilities = null;
        MediaCodecInfo.CodecProfileLevel selectedProfileLevel = null;

        MediaCodecInfo.CodecCapabilities cap;

        // The loop never stops early, so a later matching codec replaces an earlier one.
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {

            // An exception while querying a codec skips only that codec; the search goes on with
            // the next one.
            try {
                // isHardwareAccelerated exists from API 29, so only there are software encoders
                // excluded. On API 28 and below any encoder qualifies except the one rejected by
                // exact name.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (!mediaCodecInfo.isEncoder()
                            || !mediaCodecInfo.isHardwareAccelerated()) {
                        continue;
                    }
                } else if (!mediaCodecInfo.isEncoder()
                        || mediaCodecInfo.getName().compareTo("c2.android.hevc.decoder") == 0) {
                    continue;
                }

                boolean mimeMatch = false;
                // Exact, case-sensitive comparison against the codec's MIME list.
                for (String mime : mediaCodecInfo.getSupportedTypes()) {
                    if (mimeType.equals(mime)) {
                        mimeMatch = true;
                        break;
                    }
                }

                if (!mimeMatch) {
                    continue;
                }
                cap = mediaCodecInfo.getCapabilitiesForType(mimeType);

                if (cap == null) {
                    continue;
                }

                // Coarse check on the codec as a whole before single profile levels are examined.
                // Before API 21 there is no VideoCapabilities, so only profile and level are
                // compared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !supportsCapabilities(cap, width, height, bitrate, frameRate)) {
                    continue;
                }

                for (MediaCodecInfo.CodecProfileLevel profileLevel : cap.profileLevels) {
                    // The level may exceed the requested minimum. The first entry of this codec
                    // that passes is taken; an entry failing the recheck falls through to the next
                    // one.
                    if (profileLevel.profile == avcProfile && profileLevel.level >= avcLevel) {
                        MediaCodecInfo.CodecCapabilities tempCap = cap;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // check if the capabilities can handle this again.
                            tempCap = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(mimeType, profileLevel.profile, profileLevel.level);
                            // Rechecks size, rate and bitrate against this exact profile and
                            // level, which can be tighter than the codec-wide limits.
                            if (!supportsCapabilities(tempCap, width, height, bitrate, frameRate)) {
                                continue;
                            }
                        }

                        // From API 21 these are the profile-level capabilities, not the codec's
                        // own, and their default format seeds the EncoderProfile.
                        selectedCodecCapabilities = tempCap;
                        selectedCodecInfo = mediaCodecInfo;
                        selectedProfileLevel = profileLevel;
                        break;
                    }
                }

            } catch (Exception ingore) {

            }
        }

        if (selectedProfileLevel != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new EncoderProfile(selectedProfileLevel, selectedCodecInfo, selectedCodecCapabilities, selectedCodecCapabilities.getDefaultFormat(), mimeType, width, height, bitrate, frameRate);
            } else {
                // There is no default format before API 21, so EncoderProfile builds one from MIME
                // type and size.
                return new EncoderProfile(selectedProfileLevel, selectedCodecInfo, selectedCodecCapabilities, null, mimeType, width, height, bitrate, frameRate);
            }
        }

        return null;
    }

    /**
     * A codec passes only if it meets all three rules: it supports the size and frame rate
     * together, the bitrate lies within its range, and from API 23 it allows more than one
     * concurrent instance. Before API 23 the instance limit cannot be queried and is not checked.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean supportsCapabilities(MediaCodecInfo.CodecCapabilities cap, int width, int height, int bitrate, float frameRate) {
        if (!cap.getVideoCapabilities().areSizeAndRateSupported(width, height, frameRate)) {
            return false;
        }
        if (!cap.getVideoCapabilities().getBitrateRange().contains(bitrate)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return cap.getMaxSupportedInstances() > 1;
    }

    /**
     * List all the codecs available
     */
    @NonNull
    private static MediaCodecInfo[] listCodecs() {
        // ALL_CODECS also lists codecs that REGULAR_CODECS leaves out, such as tunneled or secure
        // ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            return mediaCodecList.getCodecInfos();
        } else {
            // Index-based listing for releases before API 21.
            int n = MediaCodecList.getCodecCount();
            MediaCodecInfo[] infos = new MediaCodecInfo[n];
            for (int i = 0; i < n; i++) {
                infos[i] = MediaCodecList.getCodecInfoAt(i);
            }
            return infos;
        }
    }


    /**
     * AVC baseline at level 4.1 or above, with adaptive bitrate when bitrate is null. Each call
     * lists the codecs anew; nothing is cached.
     */
    @Nullable
    private static EncoderProfile findAvcProfile(final int width, final int height, final Integer bitrate, final float frameRate) {
        MediaCodecInfo[] mediaCodecInfos = listCodecs();
        return findProfileInCodecs(mediaCodecInfos, MIME_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCLevel41, width, height, (bitrate != null) ? bitrate : (int) (width * AVC_BITRATE_FACTOR * height * frameRate), frameRate);
    }

    private static boolean avcSupported;
    private static volatile boolean codecChecked;

    /**
     * @return true if we are aware of a codec that supports AVC high profile or above.
     */
    public static boolean isAvcSupported() {
        // The first read happens without the lock. The check repeats inside the synchronized
        // block, so hasAvcLevel8 runs once and its result is kept for the life of the process.
        if (codecChecked) {
            return avcSupported;
        }
        synchronized (lock) {
            if (codecChecked) {
                return avcSupported;
            }
            avcSupported = hasAvcLevel8();
            codecChecked = true;
        }
        return avcSupported;
    }

    /**
     * Any exception counts as unsupported. Only the baseline path is tested, at DEFAULT_FRAME_RATE
     * with adaptive bitrate.
     */
    public static boolean canEncode(int width, int height) {
        try {
            return findAvcProfile(width, height, null, DEFAULT_FRAME_RATE) != null;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Checks the installed codecs.
     *
     * @return true if there is a codec which supports at least profile 8 of AVC
     */
    private static boolean hasAvcLevel8() {
        // Iterate through the list of codecs and check their capabilities.
        int mNumCodecs = MediaCodecList.getCodecCount();
        // Decoders are not filtered out here. The method returns on the first codec that lists
        // video/avc, so later codecs are never examined.
        for (int i = 0; i < mNumCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            // Check all supported types to see if they include our vid type
            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (MIME_AVC.equals(type)) {
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    // This compares the profile, not the level, against AVCProfileHigh. Any
                    // profile constant numerically at or above it counts.
                    for (MediaCodecInfo.CodecProfileLevel profileLevel : caps.profileLevels) {
                        if ((profileLevel.profile >= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)) {
                            return true;
                        }
                    } // end of profileLevels for loop
                    // we have checked all profs for avc already
                    // so we can exit the method as we have found the avc type
                    return false;
                }
            } // end of types for loop
        } // end of codecs for loop
        return false;
    }


    /**
     * Determine the gl version requested
     * TODO: Might be incorrect because it tries to create a context of the desired version
     *
     * @return the OpenGL ES major revision supported by this device or 0 if even GLES1 is not supported
     */
    public static synchronized int queryGlVersion() {
        // A result of 0 is cached too, so a failed probe is not retried.
        if (glVersion != -1) {
            return glVersion;
        }

        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (dpy != EGL14.EGL_NO_DISPLAY) {
            int[] version = new int[2];
            // The major version goes to version[0] and the minor to version[1]; neither is read
            // afterwards.
            boolean rc = EGL14.eglInitialize(dpy, version, 0, version, 1);
            if (rc) {
                // now iterate through the gl versions available on this version
                for (int esVersion = 3; esVersion >= 1; esVersion--) {
                    // The pair layout puts EGL_RENDERABLE_TYPE's value at index 11, which the
                    // switch fills. Reordering the pairs breaks that.
                    int[] attribList = {
                            EGL14.EGL_RED_SIZE, 8,
                            EGL14.EGL_GREEN_SIZE, 8,
                            EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_ALPHA_SIZE, 8,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_RENDERABLE_TYPE, -1,
                            EGL14.EGL_NONE
                    };

                    // Index 1 receives the client version once a config is chosen.
                    int[] context_attribs = {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, -1,
                            EGL14.EGL_NONE
                    };

                    // now decide on the version.
                    switch (esVersion) {
                        case 2:
                            attribList[11] = EGL14.EGL_OPENGL_ES2_BIT;
                            break; // GLES 2.0
                        case 3:
                            attribList[11] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
                            break; // GLES 3.0
                        default:
                            attribList[11] = EGL14.EGL_OPENGL_ES_BIT;
                            break; // GLES 1.0
                    }

                    EGLContext ctx;
                    EGLConfig[] configs = new EGLConfig[1];
                    int[] numConfigs = new int[1];
                    // Asks for at most one matching config.
                    if (EGL14.eglChooseConfig(dpy, attribList, 0, configs, 0, 1, numConfigs, 0) && numConfigs[0] > 0) {
                        context_attribs[1] = esVersion;
                        ctx = EGL14.eglCreateContext(dpy, configs[0], EGL14.EGL_NO_CONTEXT, context_attribs, 0);
                        // The context only proves that this version can be created. It is
                        // destroyed at once and never made current.
                        if (ctx != null && ctx != EGL14.EGL_NO_CONTEXT) {
                            // and destroy it
                            glVersion = esVersion;
                            EGL14.eglDestroyContext(dpy, ctx);
                            break;
                        }
                    }
                }
            }
        }

        // 0 covers no display, a failed eglInitialize, or none of versions 3, 2 and 1 yielding a
        // context.
        if (glVersion == -1) {
            glVersion = 0;
        }

        // release the thread and terminate the display.
        if (dpy != EGL14.EGL_NO_DISPLAY) {
            // Runs whenever a display was obtained, even if eglInitialize failed.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(dpy);
        }

        return glVersion;
    }

    /**
     * Contains a codec an dits associated info.
     */
    public static class EncoderProfile {
        @Nullable
        MediaFormat format = null;
        @NonNull
        MediaCodecInfo codecInfo;
        @NonNull
        String mimeType;
        @Nullable
        MediaCodecInfo.CodecProfileLevel level;
        @NonNull
        MediaCodecInfo.CodecCapabilities capabilities;
        @Nullable
        Integer bitrate;
        float frameRate;
        int width;
        int height;

        /**
         *
         * @param level         The profile which should be used. Can be null these settigns do not generate an exception but might produce encodings
         *                      which are not fully compliant and thus be incompatible with other decoders (i.e. opengl)
         * @param codecInfo     The codec info.
         * @param capabilities  capabilities of the codec.
         * @param format        The format which will be used, arbitrary settings can be set directly on this format before configure is called on a codec.
         *                      If NULL then a default will be provided.
         * @param mimeType      The mime type.
         * @param width         The width of the stream.
         * @param height        The height of the stream.
         * @param bitrate       The bitrate.
         * @param frameRate     The frame-rate.
         */
        public EncoderProfile(MediaCodecInfo.CodecProfileLevel level, MediaCodecInfo codecInfo, MediaCodecInfo.CodecCapabilities capabilities, 
                              MediaFormat format, String mimeType, int width, int height, Integer bitrate, float frameRate) {
            this.level = level;
            this.codecInfo = codecInfo;
            this.capabilities = capabilities;
            this.mimeType = mimeType;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.width = width;
            this.height = height;
            // configureFormat reads every field assigned above, so this call must stay last.
            configureFormat(format);
        }

        /**
         * Each codec has some associated features, these should not be manipulated.
         * @return the codec capabilities, includes the codec profile levels. Also see {@link #getProfileLevel()}
         */
        @NonNull
        public MediaCodecInfo.CodecCapabilities getCapabilities() {
            return capabilities;
        }

        /**
         * Configure the format, set the appropriate settings
         * move them in one place so that we dont forget they exist.
         */
        public final void configureFormat(MediaFormat format) {

            // the format can be null for api < 21
            if (format == null) {
                // Reached before API 21, where findProfileInCodecs passes null.
                format = MediaFormat.createVideoFormat(mimeType, width, height);
            }

            format.setString(MediaFormat.KEY_MIME, mimeType);
            format.setInteger(MediaFormat.KEY_WIDTH, width);
            format.setInteger(MediaFormat.KEY_HEIGHT, height);
            format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
            if (bitrate != null) {
                // For example, 1,000,005 is stored as 1,000,000. A null bitrate leaves
                // KEY_BIT_RATE unset.
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate - bitrate % 8); // MUST be mutiple of 8.
            }

            // does not exists prior to P
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
                if (encoderCapabilities != null) {
                    // Requests the highest quality and complexity the encoder advertises. A range
                    // whose upper bound is 0 or below is skipped.
                    if ((int) encoderCapabilities.getQualityRange().getUpper() > 0) {
                        format.setInteger(MediaFormat.KEY_QUALITY, (int) encoderCapabilities.getQualityRange().getUpper());
                    }
                    if ((int) encoderCapabilities.getComplexityRange().getUpper() > 0) {
                        format.setInteger(MediaFormat.KEY_COMPLEXITY, (int) encoderCapabilities.getComplexityRange().getUpper());
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A null level sets neither key, and below API 23 they are never set.
                if (level != null) {
                    // set the level
                    format.setInteger(MediaFormat.KEY_PROFILE, level.profile);
                    format.setInteger(MediaFormat.KEY_LEVEL, level.level);
                }
            }

            // The same instance is kept and returned by getFormat, so caller edits are visible to
            // later getFormat callers. Calling configureFormat again overwrites the keys set here.
            this.format = format;
        }

        /**
         * The codec info that was chosen
         */
        @NonNull
        public MediaCodecInfo getCodecInfo() {
            return codecInfo;
        }

        /**
         * Results in a {@link MediaFormat#createVideoFormat(String, int, int)} if
         * no default format was provided, arbitrary settings can here be manipulated.
         *
         * a user might want to for instance
         * call {@link MediaFormat#setInteger(String, int)} with {@link MediaFormat#KEY_BITRATE_MODE} and {@link MediaCodecInfo.EncoderCapabilities#BITRATE_MODE_CBR}
         *
         * <br/>
         * Also see:
         * <ul>
         * <li>{@link MediaFormat#KEY_COMPLEXITY}</li>
         * <li>{@link MediaFormat#KEY_QUALITY}</li>
         * </ul>
         *
         * After the format is configured one still needs to provide a surface or direct buffers.
         *
         * @return never null, see {@link #configureFormat(MediaFormat)}
         */
        @NonNull
        public MediaFormat getFormat() {
            return format;
        }


        /**
         * The mime type that was selected
         */
        @NonNull
        public String getMimeType() {
            return mimeType;
        }

        /**
         * For chosen codec it also lists information what can only be achieved using a certain profile and level.
         *
         * @return the chosen CodecProfileLevel
         */
        @NonNull
        public MediaCodecInfo.CodecProfileLevel getProfileLevel() {
            return level;
        }
    }
}
