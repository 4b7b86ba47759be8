package com.beltevik.sdk.common.ext.filter.internal.impl;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.filter.BlockFilter;
import com.beltevik.sdk.common.ext.filter.TextureContainer;
import com.beltevik.sdk.common.filter.ImageFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain that draws an input texture through its filters. Plain stand-in for the GL filter
 * renderer: it keeps the filters and the input (handing the input's size to block filters) and
 * draws nothing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FilterPipeline {
    private final List<ImageFilter> filters = new ArrayList<>();
    private TextureContainer input;
    private int inputTextureId;

    public void initialize() {
    }

    public void prepare() {
    }

    public synchronized void setFilters(List<ImageFilter> filterList) {
        filters.clear();
        if (filterList != null) filters.addAll(filterList);
    }

    public synchronized void setInput(TextureContainer input) {
        this.input = input;
        for (ImageFilter filter : filters) {
            if (filter instanceof BlockFilter) ((BlockFilter) filter).setTextureContainer(input);
        }
    }

    public void setInputTextureId(int textureId) {
        inputTextureId = textureId;
    }

    public void draw() {
    }

    public synchronized void release() {
        filters.clear();
        input = null;
    }
}
