/*
 * Holds an immutable width and height whose equality and hash both depend on the two values, so it
 * can serve as a map key. It can also be built from the platform's size type.
 */
package com.beltevik.sdk.common.ext;

import proguard.KeepPublic;

/** A width and height in pixels. */
@KeepPublic
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size(android.util.Size size) {
        this(size.getWidth(), size.getHeight());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        // For example, 1920x1080 hashes to 31*1920+1080 = 60,600.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
