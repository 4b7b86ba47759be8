/*
 * Caps how many objects exist, not just how many sit idle. size counts every object created and
 * not yet discarded, up to maxSize. acquire reuses an idle object if matches accepts it. Otherwise
 * it discards that object and creates a new one while under the cap. acquireBlocking polls until
 * an object is available, and release wakes it early.
 */
package app.concurrent.pool;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class ObjectPool<T> {

    private final Object lock = new Object();
    private Pools.SynchronizedPool<T> pool;
    private int size;
    private int maxSize;

    public ObjectPool(int maxSize) {
        this.maxSize = maxSize;
        this.pool = new Pools.SynchronizedPool<>(maxSize);
    }

    protected abstract boolean matches(T item, int size);

    protected abstract T create(int size);

    /**
     * Returns null when the cap is reached. A null returned by create still counts toward size.
     */
    private T createIfUnderLimit(int targetSize) {

        T obj = null;
        synchronized (lock) {
            if (size < maxSize) {
                size++;
                obj = create(targetSize);
            }
        }
        return obj;
    }

    public T acquire(int targetSize) {

        T result = null;
        T obj = pool.acquire();
        if (obj != null) {
            if (matches(obj, targetSize)) {
                result = obj;
            } else {
                // The mismatched object is dropped, not pooled again, and its place in the count
                // is freed for the new one.
                synchronized (lock) { size--; }
                result = createIfUnderLimit(targetSize);
            }
        } else {
            result = createIfUnderLimit(targetSize);
        }
        return result;
    }

    public T acquireBlocking(int targetSize) {

        T obj = acquire(targetSize);
        while (obj == null) {
            try {
                synchronized (lock) {
                    // Each wait lasts at most 25 ms, so a missed notify only delays the retry. An
                    // interrupt is printed and the loop carries on.
                    lock.wait(25);
                    obj = acquire(targetSize);
                }
            } catch(InterruptedException e) {
				e.printStackTrace();
            }
        }
        return obj;
    }

    public void release(T obj) {
        pool.release(obj);
        synchronized (lock) {
            lock.notify();
        }
    }

    public void clear() {
        // Only idle objects are discarded and uncounted here. Objects still in use keep counting
        // toward maxSize.
        T obj = pool.acquire();
        while (obj != null) {
            synchronized (lock) { size--; }
            obj = pool.acquire();
        }
    }

}
