package com.beltevik.sdk.common.ext.filter.internal.impl;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.filter.ImageFilter;

import java.util.ArrayList;
import java.util.Collection;

/** The filters a chain applies, in order. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FilterList extends ArrayList<ImageFilter> {

    /** Whether the chain is applied; the slice encoder switches it off while it encodes. */
    public boolean enabled = true;

    public void addFilters(Collection<ImageFilter> filters) {
        addAll(filters);
    }

    public static FilterList from(ImageFilter filter) {
        final FilterList list = new FilterList();
        list.add(filter);
        return list;
    }
}
