package com.beltevik.sdk.viewer.internal.request.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.manager.LifecycleListener;
import com.beltevik.sdk.viewer.internal.requests.Request;
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository;

/**
 * What a load is delivered into: told when it starts, when the metadata, the resource, the tags
 * and the processing progress arrive, and when it fails or is cleared.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface Target<R> extends com.beltevik.sdk.viewer.request.target.Target, LifecycleListener {

    void onLoadStarted(@Nullable Drawable placeholder);

    void onLoadFailed(@Nullable Drawable errorDrawable);

    void onMetadataReady(R resource);

    void onResourceReady(R resource);

    void onTagsDataReady(@Nullable TagRepository tags);

    void onProcessingSliceProgress(int current, int max, @Nullable Object resource);

    void onLoadCleared(@Nullable Drawable placeholder);

    @Nullable
    Request getRequest();

    void setRequest(@Nullable Request request);

    /** The view or file this target loads into. */
    Object getWrappedObject();
}
