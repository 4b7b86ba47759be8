/*
 * Fixed-capacity stacks of reusable instances. SimplePool hands out the most recently released
 * instance first. It refuses a release past capacity by returning false, and throws when the same
 * instance is released twice. SynchronizedPool guards both operations with a private lock so the
 * pool can be shared across threads.
 */
package app.concurrent.pool;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public final class Pools {

    public interface Pool<T> {
        @Nullable
        T acquire();
        boolean release(@NonNull T instance);
    }

    private Pools() {
        /* Hide constructor */
    }

    public static class SimplePool<T> implements Pool<T> {
        private final Object[] pool;

        private int size;

        public SimplePool(int maxPoolSize) {

            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            pool = new Object[maxPoolSize];
        }

        @SuppressWarnings("unchecked")
        @Nullable
        @Override
        public T acquire() {

            if (size > 0) {
                final int lastPooledIndex = size - 1;
                T instance = (T) pool[lastPooledIndex];
                // Clearing the slot stops the pool from keeping a reference to an instance it has
                // handed out.
                pool[lastPooledIndex] = null;
                size -= 1;
                return instance;
            }
            return null;
        }

        @Override
        public boolean release(@NonNull T instance) {

            // The duplicate check scans every pooled entry, so release costs time in proportion to
            // size.
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }
            // When the pool is full, the instance is not stored and stays with the caller.
            if (size < pool.length) {
                pool[size] = instance;
                size++;
                return true;
            }
            return false;
        }

        private boolean isInPool(@NonNull T instance) {

            for (int i = 0; i < size; i++) {
                // Matches by identity, so two equal but distinct objects can both be pooled.
                if (pool[i] == instance) {
                    return true;
                }
            }
            return false;
        }

        public final int getSize() {
            return size;
        }
    }

    public static class SynchronizedPool<T> extends SimplePool<T> {
        /**
         * A private lock means outside code that synchronizes on the pool object cannot block
         * these calls.
         */
        private final Object lock = new Object();

        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        @Override
        public T acquire() {
            synchronized (lock) {
                return super.acquire();
            }
        }

        @Override
        public boolean release(@NonNull T element) {
            synchronized (lock) {
                return super.release(element);
            }
        }
    }
}
