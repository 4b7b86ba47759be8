package com.beltevik.sdk.common.ext.util.exif;

import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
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
        for (Field field : androidx.exifinterface.media.ExifInterface.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("TAG_") && field.getType() == String.class) {
                try {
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

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }

    public void setAttribute(String tag, String value) {
        exif.setAttribute(tag, value);
    }

    public void removeAttribute(String tag) {
        exif.setAttribute(tag, null);
    }

    public void setGpsInfo(Location location) {
        exif.setGpsInfo(location);
    }

    public void saveAttributes() throws IOException {
        exif.saveAttributes();
    }
}
