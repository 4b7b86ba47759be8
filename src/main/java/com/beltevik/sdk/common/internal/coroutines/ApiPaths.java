package com.beltevik.sdk.common.internal.coroutines;

import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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

    /** An endpoint without an id of its own: callers append their "&name=value" parameters. */
    private static String endpoint(String path) {
        return getBaseUrl() + path + "?sdk=" + FyuseSDK.getVersion();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POST {uid}: deletes an uploaded fyuse. */
    public static String getDeletePath() {
        return endpoint("delete");
    }

    /** POST {uid}: deletes an uploaded session. */
    public static String getSessionDeletePath() {
        return endpoint("sessiondelete");
    }

    /** PUT: a file of an upload (chunked). */
    public static String uploadUrl() {
        return endpoint("upload");
    }

    /** PUT: a tag's file (photo or media). */
    public static String fileUrlFor(File file) {
        return endpoint("file") + "&name=" + encode(file.getName());
    }

    /** PUT: a snapshot of the group session uid with its tag data. */
    public static String fileUploadUrl(String uid, String key, String tag, String category, String title,
                                       String description, String location, String customJson) {
        return getBaseUrl() + "snapshot?uid=" + encode(uid) + "&key=" + encode(key) + "&tag=" + encode(tag)
                + "&category=" + encode(category) + "&title=" + encode(title) + "&description=" + encode(description)
                + "&location=" + encode(location) + "&custom=" + encode(customJson);
    }

    /** POST: deletes the snapshot key of the group session uid. */
    public static String groupSnapshotDeleteUrl(String uid, String key) {
        return getBaseUrl() + "snapshotdelete?uid=" + encode(uid) + "&key=" + encode(key);
    }

    /** POST {uid}: deletes the tags of a fyuse. */
    public static String tagsDeleteUrl() {
        return endpoint("tagsdelete");
    }

    /** POST: associates the tag at url with the group session uid. */
    public static String associationUrl(String url, String uid, String location, String customJson) {
        return getBaseUrl() + "association?uid=" + encode(uid) + "&url=" + encode(url) + "&location=" + encode(location)
                + "&custom=" + encode(customJson);
    }

    /** PUT: the tags JSON of an upload. */
    public static String tagsUrl() {
        return endpoint("tags");
    }

    /** PUT: the 360 (THETA) tags JSON of an upload. */
    public static String thetaTagsUrl() {
        return endpoint("thetatags");
    }

    /** POST: an upload's error code. */
    public static String errorUrl(int code, String cid, String fyuseId, String uid) {
        return getBaseUrl() + "error?uid=" + encode(uid) + "&code=" + code + "&cid=" + encode(cid) + "&fyuse=" + encode(fyuseId);
    }

    /** POST: an upload's error report. */
    public static String errorReportUrl(int code, String cid, String fyuseId, String uid) {
        return getBaseUrl() + "errorreport?uid=" + encode(uid) + "&code=" + code + "&cid=" + encode(cid) + "&fyuse=" + encode(fyuseId);
    }

    /** POST: opens (or finds) the group session uid. */
    public static String groupSessionUrl(String uid) {
        return getBaseUrl() + "group?uid=" + encode(uid);
    }

    /** POST: the group session uid is complete. */
    public static String groupDoneUrl(String uid) {
        return getBaseUrl() + "groupdone?uid=" + encode(uid);
    }

    /** A custom identifier as a URL parameter value. */
    public static String encodeCid(String cid) {
        return encode(cid);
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
