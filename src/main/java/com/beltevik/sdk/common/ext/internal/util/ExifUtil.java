package com.beltevik.sdk.common.ext.internal.util;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.internal.FyuseFileHelper;
import com.beltevik.sdk.common.ext.util.exif.ExifInterface;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;

import beltevik.vislib.FyuseContainerHelper;
import beltevik.vislib.FyuseContainerType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Edits Exif data inside a fyuse file by unpacking it, changing the Exif data of its thumb.jpg
 * image, and packing it back into the same file.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ExifUtil {
    /**
     * Reads Exif metadata from file.
     * @param file an Image file
     * @return ExifInterface helper interface for the given file, or null if there was failure
     */
    @Nullable
    public static ExifInterface readExif(@NonNull File file) {
        // The stream is closed once ExifInterface has read it, and a NullPointerException is
        // caught as well, so any read failure returns null.
        try (FileInputStream in = new FileInputStream(file)) {
            return new ExifInterface(in);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes the given key/value attribute to the fyuse file
     * @param file The fyuse file
     * @param key The attributes key
     * @param value The attributes value
     * @return Whether or not the Fyuse file was modified successfully
     */
    public static boolean writeAttribute(@NonNull File file, String key, @NonNull Object value) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(key, value.toString());
        return writeAttributes(file, attributes);
    }

    /**
     * Writes the given key/value attributes to the fyuse file
     * @param file The fyuse file
     * @param attributes The attributes to be added to the fyuse file
     * @return Whether or not the Fyuse file was modified successfully
     */
    public static boolean writeAttributes(@NonNull File file, @Nullable Map<String, String> attributes) {
        return writeAttributes(file, attributes, false);
    }

    /**
     * Writes the given key/value attributes to the fyuse file
     * @param file The fyuse file
     * @param attributes The attributes to be added to the fyuse file
     * @param clearAttributes If set to true, will clear existing, non-preserved attributes. If false, will keep
     *                           unmodified previous attributes.
     * @return Whether or not the Fyuse file was modified successfully
     */
    public static boolean writeAttributes(@NonNull File file, @Nullable Map<String, String> attributes, boolean clearAttributes) {
        return writeAttributesToFile(file, attributes, !clearAttributes, true);
    }

    /**
     * Writes the given key/value attributes to the fyuse file
     * @param file The fyuse file
     * @param attributes The attributes to be added to the fyuse file
     * @param keepPrevious If set to false, will clear any existing, non-preserved attributes.
     *                     Otherwise, previous attributes are maintained.
     * @param skipPreserved Filters out any preserved tags so they can't be set.
     * @return Whether or not the Fyuse file was modified successfully
     */
    public static boolean writeAttributesToFile(
            @NonNull File file, @Nullable Map<String, String> attributes, boolean keepPrevious, boolean skipPreserved) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        // With nothing to add while keeping previous attributes, the file would not change, so the
        // rewrite is skipped and false is returned. With keepPrevious false, an empty map still
        // runs and clears every non-preserved tag.
        if (attributes.size() == 0 && keepPrevious) {
            return false;
        }
        File workspaceDir = null;
        try {

            // The container type is read before unpacking so that the repacked file gets the same
            // type. Null means nothing is written.
            final FyuseContainerType vec = FyuseFileHelper.loadBundle(file).getContainerType();
            if (vec == null) {
                return false;
            }

            // The working directory has a random name, so separate writes get separate
            // directories.
            final File thumbFile = FileUtils.getWorkspaceDir(UUID.randomUUID().toString());
            workspaceDir = thumbFile;
            if (!thumbFile.exists()) {
                thumbFile.mkdirs();
            }
            if (!FyuseContainerHelper.decompose(file.getAbsolutePath(), thumbFile.getAbsolutePath())) {
                return false;
            }
            // The unpacked image whose Exif data is edited. Its changes reach the fyuse only
            // through the repack below.
            final String thumbPath = thumbFile.getAbsolutePath() + File.separator +"thumb.jpg";
            ExifInterface exif = new ExifInterface(thumbPath);

            // Clearing runs before the new values are set, so supplied values survive it.
            // Preserved tags are never removed.
            if (!keepPrevious) {
                for (String tag : exif.getAttributes().keySet()) {
                    if (!isPreservedTag(tag)) {
                        exif.removeAttribute(tag);
                    }
                }
            }

            for (Map.Entry<String, String> stringStringEntry : attributes.entrySet()) {
                // Preserved keys are dropped only when skipPreserved is set. The public
                // writeAttributes overloads always set it.
                if (skipPreserved && isPreservedTag(stringStringEntry.getKey())) {
                    continue;
                }
                exif.setAttribute(stringStringEntry.getKey(), stringStringEntry.getValue());
            }

            // Convenience attributes
            if (attributes.containsKey("GPSLatitudeDouble")
                    && attributes.containsKey("GPSLongitudeDouble")) {

                // Both keys are needed, parsed as decimal degrees. A value that does not parse
                // throws NumberFormatException, which is not caught here.
                final Location location = new Location("exifTest");
                location.setLatitude(Double.parseDouble(attributes.get("GPSLatitudeDouble")));
                location.setLongitude(Double.parseDouble(attributes.get("GPSLongitudeDouble")));
                exif.setGpsInfo(location);
            }

            // This must be saved before repacking, or the old Exif data is packed back in.
            exif.saveAttributes();

            // Re-compose the file
            final boolean success = InternalFyuseUtils.saveFyuseFile(thumbFile.getAbsolutePath(), file, vec);

            return success;
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            // delete thumb dir
            if (workspaceDir != null) {
                FileUtils.deleteRecursively(workspaceDir);
            }
        }
        return false;
    }

    /**
     * These tags are never removed by clearing and, when skipPreserved is set, cannot be
     * overwritten by callers.
     */
    static final String[] PRESERVED_TAGS = {
            android.media.ExifInterface.TAG_COPYRIGHT,
            android.media.ExifInterface.TAG_SOFTWARE,
            android.media.ExifInterface.TAG_MAKE,
            android.media.ExifInterface.TAG_MODEL,
            android.media.ExifInterface.TAG_ORIENTATION,
            android.media.ExifInterface.TAG_MAKER_NOTE
    };
    private static boolean isPreservedTag(String tag) {
        for (String preservedTag : PRESERVED_TAGS) {
            if (preservedTag.equals(tag)) return true;
        }
        return false;
    }
}
