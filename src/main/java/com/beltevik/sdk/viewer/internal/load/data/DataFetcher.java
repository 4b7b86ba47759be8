/*
 * Contract for fetching one model's data: loadData reports through onDataReady or onLoadFailed,
 * and getDataClass and getDataSource describe what the fetcher yields.
 */
package com.beltevik.sdk.viewer.internal.load.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.Priority;
import com.beltevik.sdk.viewer.internal.load.DataSource;

/**
 * Fetches the data of one model and hands it to a DataCallback.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface DataFetcher<T> {

    interface DataCallback<T> {
        void onDataReady(@Nullable T data);

        void onLoadFailed(@NonNull Exception e);
    }

    /**
     * Engine calls this on a disk-IO thread and treats a null passed to onDataReady as a failure.
     */
    void loadData(@NonNull Priority priority, @NonNull DataCallback<? super T> callback);

    void cleanup();

    void cancel();

    @NonNull
    Class<T> getDataClass();

    @NonNull
    DataSource getDataSource();
}
