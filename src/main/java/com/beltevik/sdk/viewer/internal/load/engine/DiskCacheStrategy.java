package com.beltevik.sdk.viewer.internal.load.engine;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.DataSource;

/**
 * Decides which data and resources are written to and read from the disk cache.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class DiskCacheStrategy {
  /**
   * Writes original data only when it came from REMOTE. Writes the transformed resource unless it
   * was itself read from the resource disk cache or memory, so a cache hit is not written back.
   */
  public static final DiskCacheStrategy ALL          = new DiskCacheStrategy() {
    @Override
    public boolean isDiskCacheEnabled() {
      return true;
    }

    @Override
    public boolean isDataCacheable(DataSource source) {
      return source == DataSource.REMOTE;
    }

    @Override
    public boolean isResourceCacheable(boolean isFromAlternateCacheKey, DataSource dataSource) {
      // Example: data read from RESOURCE_DISK_CACHE returns false, while REMOTE data returns true.
      return dataSource != DataSource.RESOURCE_DISK_CACHE && dataSource != DataSource.MEMORY_CACHE;
    }

    @Override
    public boolean decodeCachedResource() {
      return true;
    }

  };
  /**
   * Turns off every disk cache read and write.
   */
  public static final DiskCacheStrategy NONE         = new DiskCacheStrategy() {
    @Override
    public boolean isDiskCacheEnabled() {
      return false;
    }

    @Override
    public boolean isDataCacheable(DataSource dataSource) {
      return false;
    }

    @Override
    public boolean isResourceCacheable(boolean isFromAlternateCacheKey, DataSource dataSource) {
      return false;
    }

    @Override
    public boolean decodeCachedResource() {
      return false;
    }

  };
  /**
   * Writes original data from any source except the data disk cache or memory, which already hold
   * it. Transformed resources are never written or decoded.
   */
  public static final DiskCacheStrategy DATA         = new DiskCacheStrategy() {
    @Override
    public boolean isDiskCacheEnabled() {
      return true;
    }

    @Override
    public boolean isDataCacheable(DataSource dataSource) {
      return dataSource != DataSource.DATA_DISK_CACHE && dataSource != DataSource.MEMORY_CACHE;
    }

    @Override
    public boolean isResourceCacheable(boolean isFromAlternateCacheKey, DataSource dataSource) {
      return false;
    }

    @Override
    public boolean decodeCachedResource() {
      return false;
    }

  };
  /**
   * Caches only transformed resources. isDiskCacheEnabled is false here even though
   * isResourceCacheable can return true, so code checking only the former treats this strategy as
   * disabled.
   */
  public static final DiskCacheStrategy RESOURCE     = new DiskCacheStrategy() {
    @Override
    public boolean isDiskCacheEnabled() {
      return false;
    }

    @Override
    public boolean isDataCacheable(DataSource dataSource) {
      return false;
    }

    @Override
    public boolean isResourceCacheable(boolean isFromAlternateCacheKey, DataSource dataSource) {
      return dataSource != DataSource.RESOURCE_DISK_CACHE && dataSource != DataSource.MEMORY_CACHE;
    }

    @Override
    public boolean decodeCachedResource() {
      return true;
    }

  };

  /**
   * Returns true if this request should cache the original unmodified data on disk.
   */
  public abstract boolean isDataCacheable(DataSource dataSource);

  /**
   * Returns true if this request should cache the final transformed resource on disk.
   *
   * @param isFromAlternateCacheKey               not used by the built-in strategies.
   * @param dataSource                            the source for the original data.
   */
  public abstract boolean isResourceCacheable(
      boolean isFromAlternateCacheKey, DataSource dataSource);

  /**
   * Returns true if this request should attempt to decode resources from data in the disk cache.
   */
  public abstract boolean decodeCachedResource();

  /**
   * Returns {@code true} if this cache strategy allows storing data in the disk cache.
   */
  public abstract boolean isDiskCacheEnabled();

}
