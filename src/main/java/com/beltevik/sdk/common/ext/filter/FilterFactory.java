/*
 * createFilter maps the name to a FilterKind, builds the matching filter class and hands it the
 * control string before returning it. Vignette gets its full implementation. The other listed
 * kinds are plain BaseFilter subclasses that add no shader code and differ only in the kind id
 * they pass to the base constructor. A kind not listed becomes a Look that keeps the name as
 * given.
 */
package com.beltevik.sdk.common.ext.filter;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.filter.internal.impl.BaseFilter;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterKind;
import com.beltevik.sdk.common.ext.filter.internal.impl.VignetteFilterImpl;
import com.beltevik.sdk.common.filter.ImageFilter;

/**
 * Makes the filter stored under a name, set to its control. Each kind has its own class, since a
 * filter chain holds one filter of each class.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FilterFactory {

    public static ImageFilter createFilter(String name, String control) {
        final BaseFilter<?> filter;
        switch (FilterKind.forName(name)) {
            case VIGNETTE: filter = new VignetteFilterImpl(); break;
            case BRIGHTNESS: filter = new Brightness(); break;
            case CONTRAST: filter = new Contrast(); break;
            case SATURATION: filter = new Saturation(); break;
            case SHARPEN: filter = new Sharpen(); break;
            case EXPOSURE: filter = new Exposure(); break;
            case HIGHLIGHTS: filter = new Highlights(); break;
            case SHADOWS: filter = new Shadows(); break;
            case BLUR: filter = new Blur(); break;
            // Any kind without its own case, LOOK included, lands here, so a filter is built for
            // it instead of failing.
            default: filter = new Look(name);
        }
        // The control is set after construction, so every kind, Look included, receives it; a null
        // control is stored as an empty string.
        filter.setControl(control);
        return filter;
    }

    /** A named colour look. */
    private static class Look extends BaseFilter<Object> {
        private final String name;

        Look(String name) {
            super(FilterKind.LOOK.getId());
            this.name = name;
        }

        /**
         * Overrides the base, which would return the LOOK kind's filter name, so each look reports
         * the name it was created under.
         */
        @Override
        public String getName() {
            return name;
        }
    }

    private static class Brightness extends BaseFilter<Object> { Brightness() { super(FilterKind.BRIGHTNESS.getId()); } }

    private static class Contrast extends BaseFilter<Object> { Contrast() { super(FilterKind.CONTRAST.getId()); } }

    private static class Saturation extends BaseFilter<Object> { Saturation() { super(FilterKind.SATURATION.getId()); } }

    private static class Sharpen extends BaseFilter<Object> { Sharpen() { super(FilterKind.SHARPEN.getId()); } }

    private static class Exposure extends BaseFilter<Object> { Exposure() { super(FilterKind.EXPOSURE.getId()); } }

    private static class Highlights extends BaseFilter<Object> { Highlights() { super(FilterKind.HIGHLIGHTS.getId()); } }

    private static class Shadows extends BaseFilter<Object> { Shadows() { super(FilterKind.SHADOWS.getId()); } }

    private static class Blur extends BaseFilter<Object> { Blur() { super(FilterKind.BLUR.getId()); } }
}
