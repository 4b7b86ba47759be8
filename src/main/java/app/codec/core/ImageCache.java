/*
 * Keeps decoded images in a size-bounded LRU map keyed by string. When entries are removed, it
 * parks them in a soft-referenced pool from which takeMatching can hand out an image of the same
 * size and format for reuse. Sizes are counted in kilobytes: the LRU charges each entry
 * getSize()/1024, and currentSize tracks the pool against maxSize. A background thread clears both
 * the map and the pool once nothing has been put for three minutes, and the clearing flag tells
 * the removal callback to close images instead of pooling them.
 */
package app.codec.core;

import androidx.annotation.RestrictTo;
import androidx.collection.LruCache;

import com.beltevik.sdk.common.DLog;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * LRU image cache that keeps evicted images in a pool for reuse.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ImageCache {
  private static final String TAG = "ImageCache";

  /**
   * trimCache drops pool entries whose image timestamp is at least this many milliseconds old.
   */
  private static final long RECENT_USE_MS = 60000;
  private static final long IDLE_TIMEOUT_MS = 180000;
  private static final int EVICT_COUNT = 5;
  private static final int EVICT_SMALL_COUNT = 2;

  /**
   * Uses the int constructor, so the LRU holds 81920 kB and the pool limit is 153600 kB.
   */
  public static final ImageCache INSTANCE = new ImageCache(81920, 153600);

  private LruCache<String, FyuseImage> entries;

  private int maxSize = 0;
  private int currentSize = 0;

  private long lastAccessTime = 0;
  private boolean clearing = false;
  private Thread watchdog;
  private int spareCount = 0;

  private final Set<CacheEntry> reusableEntries = Collections.synchronizedSet(new HashSet<CacheEntry>());

  /**
   * Derives both limits from the heap limit; for example, fraction 0.25 with a maxMemory of
   * 268435456 bytes gives 65536 kB.
   */
  private ImageCache(float fraction, float reuseFraction) {
    int cacheSizeKb = Math.round(fraction * Runtime.getRuntime().maxMemory() / 1024f);
    int reuseSizeKb = Math.round(reuseFraction * Runtime.getRuntime().maxMemory() / 1024f);
    createCache(cacheSizeKb);
    setMaxSize(reuseSizeKb);
    initBrutus();
  }

  private ImageCache(int cacheSize, int maxReuseSize) {
    createCache(cacheSize);
    setMaxSize(maxReuseSize);
    initBrutus();
  }

  // Starts a watchdog thread that clears the cache once it has been idle for too long.
  @SuppressWarnings("ConstantConditions")
  private void initBrutus() {
    // Wakes every 5 seconds. lastAccessTime changes only in put and clear, so reads through get do
    // not keep the cache alive, and because it starts at 0 the first check clears. Interrupting
    // the thread ends the loop.
    watchdog = new Thread() {
      @Override public void run() {
        setName("ImageCache Brutus");
        try {
          while (!isInterrupted()) {
            synchronized (ImageCache.this.watchdog) {
              ImageCache.this.watchdog.wait(5000);
            }
            long time = System.currentTimeMillis() - lastAccessTime;
            if (time > IDLE_TIMEOUT_MS) {
              DLog.debug(TAG, "Clearing image cache due to idling");
              clear();
            }
          }
        } catch (InterruptedException ignored) { }
        DLog.debug(TAG, "Exiting ImageCache watchdog");
      }
    };
    watchdog.start();
  }

  @SuppressWarnings("ConstantConditions")
  private void createCache(int cacheSizeKb) {
    DLog.debug(TAG, "Image cache size: " + cacheSizeKb + " kB");

    entries = new LruCache<String, FyuseImage>(cacheSizeKb) {

      @Override
      protected int sizeOf(String key, FyuseImage value) {
        return value.getSize() / 1024; // returns # of kilobytes
      }

      // Drops up to count stale or invalid entries from the reuse pool.
      private void trimCache(int count) {
        int oldCount = 0;
        long now = System.currentTimeMillis();
        for (Iterator<CacheEntry> it = reusableEntries.iterator(); it.hasNext(); ) {

          CacheEntry entry = it.next();
          FyuseImage image = entry.image.get();

          // An entry goes if its soft reference was cleared, if its image is 60 s old or more, or
          // if it is no longer valid; the scan stops after count removals.
          boolean evict = image == null || now - image.getTimestamp() >= RECENT_USE_MS || !image.isValid();

          if (evict) {
            currentSize -= entry.size / 1024;

            if (image != null) {
              image.close();
            }

            it.remove();
            oldCount++;
          }

          if (oldCount >= count) {
            break;
          }
        }
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, FyuseImage oldValue, FyuseImage newValue) {
        if (oldValue.getSize() == 0) {
          DLog.error(TAG, "oops, removing cache entry with 0 size");
        }

        if (!clearing) {
          // size() is the LRU's current kB total. For example, 80000 + 70000 < 153600 pools the
          // image, while 90000 + 70000 does not, so that image is closed.
          if (size() + currentSize < maxSize) { // room left, keep the image for reuse
            synchronized (reusableEntries) {
              reusableEntries.add(new CacheEntry(oldValue));
              currentSize += oldValue.getSize() / 1024;
              trimCache(EVICT_SMALL_COUNT);
            }
          } else { // no room for reuse, close it and trim the pool
            oldValue.close();

            synchronized (reusableEntries) {
              trimCache(EVICT_COUNT);
            }
          }
        } else {
          oldValue.close();
        }
      }
    };
  }

  private void setMaxSize(int size) {
    maxSize = size;
  }

  /**
   * Takes a matching image out of the reuse pool.
   *
   * @param width requested width
   * @param height requested height
   * @param format requested PixelFormat
   * @param inputType input type the image has to support
   * @return the matching image, or null if there is none
   */
  public FyuseImage takeMatching(int width, int height, PixelFormat format, Class inputType) {
    // This unlocked emptiness check is only a shortcut; the scan below holds the pool's lock
    // because iterating a synchronized set requires it.
    if (reusableEntries == null || reusableEntries.isEmpty()) {
      return null;
    }
    synchronized (reusableEntries) {
      for (Iterator<CacheEntry> iterator = reusableEntries.iterator(); iterator.hasNext(); ) {
        CacheEntry entry = iterator.next();

        FyuseImage image = entry.image.get();
        // Stale entries met along the way are dropped and their recorded size released.
        if (image == null || !image.isValid()) {
          currentSize -= entry.size / 1024;
          iterator.remove();
          continue;
        }

        if (image.matches(width, height, format) && image.supportsType(inputType)) {
          iterator.remove();
          currentSize -= image.getSize() / 1024;
          return image;
        }
      }
    }
    return null;
  }

  public FyuseImage get(String key) {
    return entries.get(key);
  }

  public void clear() {
    // With clearing set, the removal callbacks from evictAll close each image instead of pooling
    // it.
    clearing = true;
    entries.evictAll();
    clearing = false;
    lastAccessTime = System.currentTimeMillis();
    synchronized (reusableEntries) {
      for (CacheEntry entry : reusableEntries) {
        FyuseImage image = entry.image.get();
        if (image != null) {
          image.close();
        }
      }
      reusableEntries.clear();
      currentSize = 0;
    }
  }

  public void put(String key, FyuseImage image) {
    lastAccessTime = System.currentTimeMillis();
    if (image != null) {
      entries.put(key, image);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    if (watchdog != null) {
      watchdog.interrupt();
    }
  }

  class CacheEntry {
    int size = 0;
    SoftReference<FyuseImage> image;

    /**
     * The size is recorded at creation so that currentSize can still be reduced after the image is
     * collected.
     */
    CacheEntry(FyuseImage image) {
      if (image != null) {
        this.image = new SoftReference<>(image);
        size = image.getSize();
      } else {
        this.image = new SoftReference<>(null);
      }
    }
  }
}
