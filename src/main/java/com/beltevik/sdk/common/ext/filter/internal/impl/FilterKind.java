package com.beltevik.sdk.common.ext.filter.internal.impl;

import androidx.annotation.RestrictTo;

/** The kinds of filter, by the names a fyuse stores them under. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public enum FilterKind {
    LOOK("look"),
    BRIGHTNESS("BRIGHTNESS"),
    CONTRAST("CONTRAST"),
    SATURATION("SATURATION"),
    SHARPEN("SHARPEN"),
    VIGNETTE("VIGNETTE"),
    EXPOSURE("EXPOSURE"),
    HIGHLIGHTS("HIGHLIGHTS"),
    SHADOWS("SHADOWS"),
    BLUR("BLUR");

    private final String filterName;

    FilterKind(String filterName) {
        this.filterName = filterName;
    }

    public int getId() {
        return ordinal();
    }

    public String getFilterName() {
        return filterName;
    }

    /** The kind stored under name; any other name is a look (a named colour look). */
    public static FilterKind forName(String name) {
        for (FilterKind kind : values()) {
            if (kind.filterName.equals(name)) return kind;
        }
        return LOOK;
    }
}
