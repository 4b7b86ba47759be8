package com.beltevik.sdk.common.ext.internal;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.DataSource2;

import beltevik.vislib.FyuseDataBundle;

import java.io.File;

/**
 * The frames packed inside a fyuse container: the frame store that starts at the bundle's image
 * data offset.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FyuseDataSource extends DataSource2 {

    public FyuseDataSource(File fyuseFile, FyuseDataBundle bundle) {
        super(fyuseFile);
        start = bundle.getImageDataOffset2();
        length = bundle.getImageDataSize2();
    }
}
