package com.beltevik.sdk.ar.impl;

import java.util.concurrent.atomic.AtomicInteger;

import proguard.KeepNative;

/**
 * Helper interface to handle layers of reference counting in JNI land.
 */
@KeepNative
public interface ReferenceCounted {
    public void release();
    public void retain();

    @KeepNative
    public static abstract class Default implements ReferenceCounted, Notifiable {
        private static final String TAG = "ReferenceCounted";

        /**
         * Count starts at 0; every retain must be matched by exactly one release.
         */
        private final AtomicInteger locks;

        public Default() {
            this.locks = new AtomicInteger(0);
        }

        /**
         * Throws when collected with an unbalanced count, including a negative one from extra
         * releases.
         */
        protected void finalize() {
            if (locks.get() != 0)
                throw new IllegalStateException("Finalize was called with refCount of " + locks.get());
        }

        /**
         * Releases a lock over the parent object. When reference count hits 0, method
         * {@link Notifiable#notifyAllReferencesReleased()} will be called.
         */
        public void release() {
            int counts;
            // Decrement and hook run under the same lock that retain takes, so no retain can land
            // between reaching 0 and the notification.
            synchronized (locks) {
                counts = locks.decrementAndGet();
                // Only an exact 0 notifies. A later retain and release pair notifies again, and an
                // extra release just goes negative.
                if (counts == 0) {
                    notifyAllReferencesReleased();
                }
            }
        }

        /**
         * Acquires a reference to the parent object. The caller is then responsible for calling
         * {@link Default#release()}.
         */
        public void retain() {
            synchronized (locks) {
                locks.incrementAndGet();
            }
        }
    }

    @KeepNative
    public static interface Notifiable {

        /**
         * Hook called whenever all references to an object have been released. A subclass may choose
         * to delete native memory or handle reference release in any way. A subclass should not
         * call {@link ReferenceCounted#retain()} / {@link ReferenceCounted#release()} inside this method.
         */
        public void notifyAllReferencesReleased();

    }
}
