/*
 * Wraps androidx's ExifInterface, opened from a stream or a file path, and passes most calls
 * straight to it. setDateTime, setOrientation, setAttribute, removeAttribute and setGpsInfo change
 * only the wrapped object's in-memory attributes until saveAttributes writes them back.
 * getAttributes lists the tags the image has by reflecting over the library's TAG_ string
 * constants.
 */
package com.beltevik.sdk.common.ext.util.exif;

import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The EXIF attributes of a JPEG, read and written through androidx's ExifInterface. */
public class ExifInterface {
    private final androidx.exifinterface.media.ExifInterface exif;

    public ExifInterface(InputStream in) throws IOException {
        exif = new androidx.exifinterface.media.ExifInterface(in);
    }

    public ExifInterface(String path) throws IOException {
        exif = new androidx.exifinterface.media.ExifInterface(path);
    }

    /** Every attribute the image has, by tag name. */
    public Map<String, String> getAttributes() {
        final Map<String, String> attributes = new HashMap<>();
        // getFields yields public fields only; where several constants hold the same tag string,
        // the map key collapses them into one entry.
        for (Field field : androidx.exifinterface.media.ExifInterface.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("TAG_") && field.getType() == String.class) {
                try {
                    // Static fields are read with a null receiver; a tag the image lacks gives
                    // null and is left out of the map.
                    final String tag = (String) field.get(null);
                    final String value = exif.getAttribute(tag);
                    if (value != null) attributes.put(tag, value);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return attributes;
    }

    public String getAttribute(String tag) {
        return exif.getAttribute(tag);
    }

    /** The date and time the picture was taken, in ms since the epoch (local time). */
    public void setDateTime(long timeMillis) {
        // SimpleDateFormat uses the default time zone, so the text is local time, and Locale.US
        // keeps ASCII digits. Example: 1500 ms writes the epoch plus 1.5 s in local time with
        // sub-seconds "500"; 7 ms gives sub-seconds "007".
        final String value = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
        final String subSeconds = String.format(Locale.US, "%03d", timeMillis % 1000);
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME, value);
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL, value);
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_SUBSEC_TIME, subSeconds);
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, subSeconds);
    }

    /** The EXIF orientation value (1 = normal). */
    public void setOrientation(int orientation) {
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }

    public void setAttribute(String tag, String value) {
        exif.setAttribute(tag, value);
    }

    public void removeAttribute(String tag) {
        // A null value makes androidx drop the tag; the removal reaches the file only after
        // saveAttributes.
        exif.setAttribute(tag, null);
    }

    public void setGpsInfo(Location location) {
        exif.setGpsInfo(location);
    }

    public void saveAttributes() throws IOException {
        exif.saveAttributes();
    }
}
