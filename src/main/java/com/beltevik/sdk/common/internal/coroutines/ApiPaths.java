package com.beltevik.sdk.common.internal.coroutines;

import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.R;

/**
 * The SDK's server endpoints, all built from one base address. The base is the system property
 * "beltevik.api.base" when set, else the string resource beltevik_api_base_url.
 */
public class ApiPaths {

    public static final String BASE_URL_PROPERTY = "beltevik.api.base";

    public static String getBaseUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            base = FyuseSDK.getContext().getString(R.string.beltevik_api_base_url);
        }
        return base.endsWith("/") ? base : base + "/";
    }

    /** Where the SDK asks for its licence. */
    public static String licenseUrl() {
        return getBaseUrl() + "license";
    }

    /** Where viewing analytics batches are posted. */
    public static String binaryUploadEndpoint() {
        return getBaseUrl() + "analytics";
    }

    /** The tags of the fyuse at the server address uri. */
    public static String getTagsPath(String uri) {
        return getBaseUrl() + "tags?uid=" + uri;
    }

    /** The descriptor of the fyuse uid. */
    public static String descriptorUrl(String uid) {
        return getBaseUrl() + "descriptor?uid=" + uid;
    }

    /** One frame (an encoded image) of the fyuse uid. */
    public static String frameUrl(String uid, int frame) {
        return getBaseUrl() + "frame?uid=" + uid + "&frame=" + frame;
    }

    /** The fyuse uid (GET: whether it exists). */
    public static String fyuseUrl(String uid) {
        return getBaseUrl() + "fyuse?uid=" + uid;
    }

    /** The VDP session listing (items, paths, categories) of a car session id. */
    public static String vdpSessionUrl(String vdpId) {
        return getBaseUrl() + "vdp/" + vdpId;
    }

    /** The interior 360 photo of a car session path (HEAD: whether the session has one). */
    public static String rawFyuseUrl(String path) {
        return imageUrl(path);
    }

    /** The tags file of a car session path. */
    public static String tagsUrl(String path) {
        return getBaseUrl() + path + "tags.json";
    }

    /** The interior 360 photo of a car session path; its orientation file sits beside it. */
    public static String imageUrl(String path) {
        return getBaseUrl() + path + "THETA.jpg";
    }
}
