/*
 * Pairs a bitmap with the BitmapPool2 that produced it. release hands the bitmap back once and
 * then clears both fields, so later calls do nothing and getBitmap returns null.
 */
package app.concurrent.pool;

import android.graphics.Bitmap;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class PooledBitmap {

    private Bitmap bitmap;
    private BitmapPool2 owner;

    public PooledBitmap(Bitmap bitmap, BitmapPool2 owner) {

        this.owner = owner;
        this.bitmap = bitmap;
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void release() {

        if (owner != null) {
            owner.release(this);
            owner = null;
            bitmap = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Returns the bitmap to its pool if the holder never called release.
        release();
    }
}
