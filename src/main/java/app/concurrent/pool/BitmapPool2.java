/*
 * Reuses ARGB_8888 bitmaps that all share one fixed size. obtain takes a pooled bitmap or creates
 * a new one, and wraps it in a PooledBitmap whose release brings it back here. Once drain has run,
 * the pool is closed and returned bitmaps are recycled rather than kept.
 */
package app.concurrent.pool;

import android.graphics.Bitmap;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class BitmapPool2 {

    private int width, height;
    private boolean closed = false;
    private Pools.SynchronizedPool<Bitmap> pool;
    private int maxSize;

    public BitmapPool2(int size, int width, int height) {

        this.maxSize = size;
        this.width = width;
        this.height = height;
        this.pool = new Pools.SynchronizedPool<>(size);
    }

    public PooledBitmap obtain() {

        Bitmap bitmap = pool.acquire();
        if (bitmap != null) {
            return new PooledBitmap(bitmap, this);
        }

        Bitmap fresh = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new PooledBitmap(fresh, this);
    }

    public synchronized void release(PooledBitmap bitmap) {

        if (closed) {
            bitmap.getBitmap().recycle();
        } else {
            // When the pool already holds maxSize bitmaps, this one is dropped without being
            // recycled. Releasing a bitmap that is already pooled throws.
            pool.release(bitmap.getBitmap());
        }
    }

    public synchronized void drain() {

        // Setting closed before emptying the pool makes every later release recycle its bitmap
        // instead of refilling the pool.
        closed = true;
        Bitmap bitmap = pool.acquire();
        while (bitmap != null) {
            bitmap.recycle();
            bitmap = pool.acquire();
        }
    }

}
