package com.beltevik.sdk.viewer.internal.load.engine;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.DataSource;
import com.beltevik.sdk.viewer.internal.load.Key;
import com.beltevik.sdk.viewer.internal.load.data.DataFetcher;

/**
 * Contract for one step of a load: startNext begins a fetch if one is available, and results come
 * back through FetcherCallback.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface FetcherGenerator {

  /**
   * Attempts to start the next load and returns true if a DataFetcher was started,
   * and false otherwise.
   */
  boolean startNext();

  /**
   * Cancels the current {@link com.beltevik.sdk.viewer.internal.load.data.DataFetcher DataFetcher}
   * if one is running.
   */
  void cancel();

  /**
   * Callback that must be called when a {@link com.beltevik.sdk.viewer.internal.load.data.DataFetcher DataFetcher} completes
   * a load.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY)
  interface FetcherCallback {
    /**
     * The data argument is nullable, so a receiver must handle a load that finished with no
     * payload.
     */
    void onDataFetcherReady(
        Key sourceKey,
        @Nullable Object data,
        DataFetcher<?> fetcher,
        DataSource dataSource);

    /**
     * Failure counterpart of onDataFetcherReady. It carries the same key, fetcher and source so
     * the receiver can tell which attempt failed.
     */
    void onDataFetcherFailed(Key sourceKey, Exception e, DataFetcher<?> fetcher, DataSource dataSource);
  }

}
