package com.beltevik.sdk.viewer.internal.util.pool;

import androidx.annotation.RestrictTo;

import app.concurrent.pool.Pools.Pool;
import app.concurrent.pool.Pools.SimplePool;
import app.concurrent.pool.Pools.SynchronizedPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory methods for creating {@link Pool} implementations.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FactoryPools {
  private static final String TAG = "FactoryPools";

  private static final int MAX_POOL_SIZE = 20;

  /**
   * Shared by every pool that needs no reset, since it ignores its argument.
   */
  private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
    @Override
    public void reset(Object object) {
      // Do nothing.
    }
  };

  /**
   * A factory for creating the objects that will be pooled.
   *
   * @param <T> The type of object that will be created.
   */
  public interface Factory<T> {
    /**
     * Creates a new instance of T.
     *
     * @return A new instance of T.
     */
    T create();
  }

  /**
   * Implemented by pooled objects whose released state is tracked by a {@link StateVerifier}.
   */
  public static interface Poolable {
    /**
     * Return the {@link StateVerifier} associated with the class.
     */
    StateVerifier getStateVerifier();
  }

  /**
   * Allows objects being pooled to reset their internal state.
   *
   * @param <T> The type of object whose state will be reset.
   */
  public interface Resetter<T> {
    /**
     * Reset internal state in a recycled instance.
     *
     * @param object A recycled instance.
     */
    public void reset(T object);
  }

  /**
   * An implementation of {@link Pool} that combines {@link Factory} and {@link Resetter}
   * implementations with a delegate {@link Pool} to create a new pooling class.
   */
  private static final class FactoryPool<T> implements Pool<T> {
    private final Pool<T> pool;
    private final Factory<T> factory;;
    private final Resetter<T> resetter;

    FactoryPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // An empty pool falls back to the factory, so acquire returns null only if the factory does.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
      }
      // Fresh and reused instances alike are marked live, so a checkNotReleased call after acquire
      // passes.
      if (result instanceof Poolable) {
        ((Poolable) result).getStateVerifier().setReleased(false /*isReleased*/);
      }

      return result;
    }

    @Override
    public boolean release(T instance) {
      // Marked released before reset. The instance is reset even if the delegate pool doesn't keep
      // it.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getStateVerifier().setReleased(true);
      }

      resetter.reset(instance);
      // Returns the delegate's result unchanged.
      return pool.release(instance);
    }
  }

  /**
   * Returns a {@link Pool} that creates and clears {@link java.util.List}s to avoid some list
   * allocations.
   *
   * <p> This method has the same generic type constraints as calling:
   *
   * <pre>
   *   {@code
   *
   *     FactoryPools.createListPool(20)
   *   }
   * </pre>
   *
   * @see {@link FactoryPools#createListPool(int)}
   */
  public static <T> Pool<List<T>> createDefaultListPool() {
    return createListPool(MAX_POOL_SIZE);
  }

  /**
   * Returns a synchronized {@link Pool} with the given maximum size that creates and clears
   * {@link java.util.List}s to avoid some list allocations.
   */
  public static <T> Pool<List<T>> createListPool(int size) {
    return createPoolWithResetter(new SynchronizedPool<List<T>>(size),
        new Factory<List<T>>() {
          @Override public List<T> create() {
            return new ArrayList<>();
          }
        },
        new Resetter<List<T>>() {
          @Override public void reset(List<T> object) {
            // Clearing on release means every acquired list starts empty.
            object.clear();
          }
        });
  }

  /**
   * Returns an unsynchronized {@link Pool} with
   * the given maximum size that uses the given {@link Factory}
   * to generate new instances.
   *
   * @param factory The factory to use to generate new instances.
   */
  public static <T extends Poolable> Pool<T> createPool(int size, Factory<T> factory) {
    // Not synchronized: use from one thread only. Use createBoundedPool for shared access.
    return createPoolWithDefaultResetter(new SimplePool<T>(size), factory);
  }

  /**
   * Returns a synchronized {@link Pool}
   * with the given maximum size using the given {@link Factory} to
   * generate new instances.
   *
   * @param factory The factory to use to generate new instances.
   */
  public static <T extends Poolable> Pool<T> createBoundedPool(int size, Factory<T> factory) {
    return createPoolWithDefaultResetter(new SynchronizedPool<T>(size), factory);
  }

  private static <T extends Poolable> Pool<T>
  createPoolWithDefaultResetter(Pool<T> pool, Factory<T> factory) {
    return createPoolWithResetter(pool, factory, FactoryPools.<T>getEmptyResetter());
  }

  private static <T> Pool<T>
  createPoolWithResetter(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new FactoryPool<T>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> getEmptyResetter() {
    // Unchecked, but the cast can't fail at use because reset never touches T.
    return (Resetter<T>) EMPTY_RESETTER;
  }

  private FactoryPools() {
  }
}
