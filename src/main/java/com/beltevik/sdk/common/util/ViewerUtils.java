/*
 * Builds a thumbnail URL from a video ID or from a link that contains one.
 */
package com.beltevik.sdk.common.util;

import com.beltevik.sdk.common.internal.coroutines.ApiPaths;

import java.io.File;

import proguard.KeepPublic;

/**
 * Public utility class to help share commonly reused code.
 */
@KeepPublic
public class ViewerUtils {

    public static String getThumbnailURL(String videoId) {
        if (videoId != null && !videoId.isEmpty()) {
            if (videoId.contains("short.example/") || videoId.contains("viewer.example/")) {
                // Splits on the platform file separator and keeps the last segment, so
                // "short.example/abc" becomes "abc".
                String[] temp = videoId.split(File.separator);
                videoId = temp[temp.length - 1];
            }
            return ApiPaths.getBaseUrl() + "thumb/" + videoId;
        }
        // Null or empty input is returned unchanged.
        return videoId;
    }
}
